/*
 * Infers whether the on-screen keyboard is showing from layout passes of a weakly held view. On
 * each global layout it compares the height of the window's visible display frame with the height
 * from the previous pass. A drop of more than 150 px reports the keyboard as shown, with the
 * height below the visible frame, and a rise of more than 150 px reports it as hidden.
 * startObserving and stopObserving add and remove a single listener, and each returns early when
 * already in that state. The weak reference lets the view be collected, after which layout
 * callbacks return at once.
 */
package com.hp.mss.droidcardsapp.keyboarddetection;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class KeyboardDetector {
    private WeakReference<View> viewReference;
    private KeyboardEventListener listener;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public KeyboardDetector(@Nullable KeyboardEventListener listener, @NonNull View view) {
        this.listener = listener;
        viewReference = new WeakReference<View>(view);
    }

    public void startObserving() {
        if (globalLayoutListener != null) {
            return;
        }

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Height changes of 150 px or less are not treated as the keyboard.
            final int MIN_KEYBOARD_HEIGHT_PX = 150;
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                final View decorView = viewReference.get();

                if (decorView == null) {
                    return;
                }

                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // A stored height of 0 means there is no earlier pass to compare against, so this
                // pass only records its height.
                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                        // Example: the last height is 1800 and the current one is 1000, and 1800
                        // is greater than 1000 + 150. With a decor height of 1920 and a frame
                        // bottom of 1100, the reported height is 820.
                        final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                        if (listener != null) {
                            listener.onKeyboardShown(currentKeyboardHeight);
                        }
                    } else if (
                            lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight
                            && listener != null) {
                        listener.onKeyboardHidden();
                        lastVisibleDecorViewHeight = 0;
                    }
                }

                // Recorded on every pass, so each comparison is against the immediately preceding
                // layout.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        };

        View view = viewReference.get();
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } else {
            // When the view is already gone, the field is reset so a later startObserving can try
            // again.
            globalLayoutListener = null;
        }
    }

    public void stopObserving() {
        if (globalLayoutListener == null) {
            return;
        }

        View view = viewReference.get();
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }

        // The field is cleared even when the view is gone, so startObserving can register a fresh
        // listener.
        globalLayoutListener = null;
    }

    public interface KeyboardEventListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
}
