/*
 * Holds one hunt entry: its id, title, scan code, and a scanned marker that stays empty until the
 * item is found.
 */
package app.velrino;

class ScavengerItem {
	public ScavengerItem() {
	};
	String id;
	String title;
	String code;
	String scanned;

	public ScavengerItem(String iid, int pos, String title, String code, String result, String scanned) {
		this.id = iid;
		this.title = title;
		this.code = code;
		this.scanned = scanned;
	}
}
