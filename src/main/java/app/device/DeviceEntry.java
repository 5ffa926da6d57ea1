package app.device;

/**
 * One entry of the notification setting list that CMD_SET_NOTIFY_SETTING passes to the session;
 * the session writes one identifier/category/priority block per entry.
 */
public class DeviceEntry {
}
