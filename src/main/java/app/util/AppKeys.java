/*
 * Static string keys, a one-space separator and two mutable global flags shared across the app.
 */
package app.util;

public class AppKeys {
    public static boolean loggingEnabled = true;

    //keys
    public static String SEPARATOR = " ";
    public static String selectedCustomerIdFromCustomerTabKey = "KEY_SELECTED_CUSTOMER_ID_FROM_CUSTOMER_TAB";
    public static String selectedCustomerIdFromAlertTabKey = "KEY_SELECTED_CUSTOMER_ID_FROM_ALERT_TAB";
    public static String selectedTractorIdFromCustomerDetailKey = "KEY_SELECTED_TRACTOR_ID_FROM_CUSTOMER_DETAIL";
    public static String selectedSearchCategoryCustKey = "KEY_SELECTED_SEARCH_CATEGORY_CUST";
    public static String selectedSearchCategoryAlertKey = "KEY_SELECTED_SEARCH_CATEGORY_ALERT";
    /**
     * Public, non-final static, so any caller can set or clear it.
     */
    public static boolean pendingRefresh = false;
}
