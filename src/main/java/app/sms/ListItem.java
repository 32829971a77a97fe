package app.sms;

/**
 * One handled pairing reply; SMSIntentService adds one to AppState.getItems() for each Q1 reply it
 * matches to a waiting task.
 */
public class ListItem {
}
