/*
 * Keeps one instance per string key in a static map shared by all subclasses. getOrCreate runs the
 * factory only for an absent key, and clearInstance lets the next call create a new instance.
 */
package app.instancecache;

import java.util.HashMap;

public abstract class KeyedInstanceCache {

	private static HashMap<String, KeyedInstanceCache> instances = new HashMap<String, KeyedInstanceCache>();
	
	public static void clearInstance(String key) {
		instances.remove(key);
	}
	
	public interface Factory {
		public KeyedInstanceCache create();
	}

	protected static KeyedInstanceCache getOrCreate(String key, Factory factory) {
		if (!instances.containsKey(key)) {
			instances.put(key, factory.create());
		}

		return instances.get(key);
    }
}
