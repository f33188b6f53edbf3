/*
 * When performance logging is on and the call runs on the main thread, logs a warning naming the
 * frame at STACK_BEGIN_INDEX and dumps the frames after it; otherwise it does nothing.
 */
package com.adobe.ayv.utils.performance;

import android.os.Looper;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {

    private static int STACK_DEPTH          = 4;
    private static int STACK_BEGIN_INDEX    = 3;
	
	public static void catchMeIfYouCan() {

        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                int _stackIndex     = STACK_BEGIN_INDEX;
                int _stackEndIndex  = STACK_BEGIN_INDEX + STACK_DEPTH;

                StackTraceElement[] stack = Thread.currentThread().getStackTrace();

                // With begin index 3 and depth 4, frame 3 is named and the loop prints frames 4
                // through 6, three lines; a stack shorter than seven frames throws
                // ArrayIndexOutOfBoundsException.
                final StackTraceElement element = stack[_stackIndex++];
                final String methodName = element.getMethodName();
                final String className  = element.getClassName();
                DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);

                for (int i=_stackIndex; i<_stackEndIndex; i++) {
                    DpsLog.w(DpsLogCategory.PERFORMANCE, stack[i].toString());
                }
            }
        }
	}
}
