package app.store;

/**
 * SettingsManager.initDatabase makes one and keeps no reference to it; nothing in the app calls
 * a member of it.
 */
public class StoreManager {
}
