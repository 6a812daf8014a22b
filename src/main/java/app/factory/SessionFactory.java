/*
 * Builds the current event's Session, whose flag is true only when the event's myprofilesettings
 * value alloweditprofile is exactly "0".
 */
package app.factory;

import com.melvovio.app.utils.EventSession;

import app.session.Session;
import database.Database;

public class SessionFactory {
    /** The session of the current event (myprofilesettings.alloweditprofile "0": read-only). */
    public static Session create(Object logger) {
        String eventId = EventSession.getInstance().getEventId();
        return new Session("0".equals(Database.getFirst("myprofilesettings", "eventid", eventId).get("alloweditprofile")));
    }
}
