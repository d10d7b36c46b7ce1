package com.quameria.phonehelper.sms;

import android.content.Context;
import android.text.TextUtils;

/**
 * Deletes messages from the SMS store; only the default SMS app may.
 */
public class SmsWriteUtil {

    /**
     * ids: ':'-separated message ids. Returns the number of messages deleted.
     */
    public static int deleteById(Context context, String ids) {
        if (TextUtils.isEmpty(ids)) {
            return 0;
        }
        SmsConstant constant = SmsConstant.getInstance();
        int count = 0;
        for (String id : ids.split(":")) {
            count += context.getContentResolver().delete(constant.SMS_CONTENT_URI, constant.Threads_ID + "=?", new String[]{id});
        }
        return count;
    }

    public static int delAll(Context context) {
        return context.getContentResolver().delete(SmsConstant.getInstance().SMS_CONTENT_URI, null, null);
    }
}
