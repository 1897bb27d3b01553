package dimens;

import com.nordemex.csrracing.R;

/**
 * Dimension resource ids. The fields are not final, as in StyleIds.
 */
public abstract class DimenValues
{
    public static int compat_notification_large_icon_max_width = R.dimen.compat_notification_large_icon_max_width;
    public static int compat_notification_large_icon_max_height = R.dimen.compat_notification_large_icon_max_height;
}
