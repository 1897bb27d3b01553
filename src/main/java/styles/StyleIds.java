/*
 * Holds fixed integer identifiers under style names. The fields are static but not final, so
 * readers see whatever value is current at run time rather than a constant inlined at compile
 * time.
 */
package styles;

public abstract class StyleIds
{
    public static int TextAppearance_Compat_Notification = 2131296264;
    public static int TextAppearance_Compat_Notification_Info = 2131296265;
    public static int TextAppearance_Compat_Notification_Line2 = 2131296266;
    public static int TextAppearance_Compat_Notification_Time = 2131296267;
    public static int TextAppearance_Compat_Notification_Title = 2131296268;
    public static int Widget_Compat_NotificationActionContainer = 2131296272;
    public static int Widget_Compat_NotificationActionText = 2131296273;
    public static int Widget_Support_CoordinatorLayout = 2131296274;
}
