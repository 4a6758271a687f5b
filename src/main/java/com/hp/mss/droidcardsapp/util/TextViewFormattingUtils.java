/*
 * Formats a template string with substitution strings, then styles the first occurrence of each
 * substitution in the result with its CharacterStyle span and puts the spanned text in a TextView.
 * newBoldStyle and newWebLinkStyle build the styles passed in through StyleInfo. The link style is
 * a ClickableSpan that gets a Context from a ContextProvider only when tapped and opens the link
 * with an ACTION_VIEW intent.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.mss.droidcardsapp.R;

public class TextViewFormattingUtils {
    /**
     * Web link spans call this on each click rather than keeping a Context; returning null makes
     * that click do nothing.
     */
    public interface ContextProvider {
        @Nullable
        Context getContext();
    }

    public static class StyleInfo {
        final String substitution;
        final CharacterStyle style;

        public StyleInfo(@NonNull String substitution, @NonNull CharacterStyle style) {
            this.substitution = substitution;
            this.style = style;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void applyStyleFormatting(@NonNull TextView textView, @NonNull String text, @Nullable StyleInfo... styleInfo) {
        // With no styles the text is set as is, so format specifiers are not expanded at all.
        int styleCount = (styleInfo == null ? 0 : styleInfo.length);
        if (styleCount == 0) {
            textView.setText(text);
            return;
        }

        Object[] subst = new Object[styleCount];
        for (int i = 0; i < styleCount; i++) {
            subst[i] = styleInfo[i].substitution;
        }

        // Substitutions fill the format arguments in array order, e.g. "Tap %s to %s" with "here"
        // and "start" becomes "Tap here to start".
        text = String.format(text, subst);
        boolean hasClickable = false;

        SpannableString span = new SpannableString(text);
        for (int i = 0; i < styleCount; i++) {
            String curSubst = styleInfo[i].substitution;
            // Only the first match in the formatted text is styled, so if the substitution string
            // also appears earlier, the span lands on that earlier text; a substitution not found
            // gets no span.
            int index = text.indexOf(curSubst);
            if (index >= 0) {
                CharacterStyle curSpan = styleInfo[i].style;
                span.setSpan(curSpan, index, index + curSubst.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasClickable = hasClickable || (curSpan instanceof ClickableSpan);
            }
        }
        textView.setText(span);
        // ClickableSpan.onClick only fires when the TextView uses LinkMovementMethod.
        if (hasClickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @NonNull
    public static CharacterStyle newBoldStyle() {
        return new StyleSpan(Typeface.BOLD);
    }

    @NonNull
    public static CharacterStyle newWebLinkStyle(@NonNull final String link, @NonNull final ContextProvider contextProvider) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context context = contextProvider.getContext();
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(context, R.string.no_browser, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }
}
