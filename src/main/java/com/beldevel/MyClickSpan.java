/*
 * Turns the first occurrence of a given text inside a TextView into a clickable span. The span
 * hands the author id and text to a listener when clicked. clickify checks its arguments and
 * attaches the span, either in place or by replacing the view's text. It also makes sure the view
 * has a LinkMovementMethod, which is what routes taps on the text to the span's onClick.
 */
package com.beldevel;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class MyClickSpan extends ClickableSpan
{

    public interface OnLinkClickListener
    {
        /**
         * Called when a clickified author link is clicked.
         *
         * @param id_author the author id.
         * @param author    the author text.
         */
        void onLinkClick(String id_author, String author);
    }
    private String author = "";
    private String id_author = "";

    /**
     * Private, so clickify is the only way to create and attach this span.
     */
    private MyClickSpan(OnLinkClickListener listener, final String _author, final String _id_author)
    {
    	this.author = _author;
    	this.id_author = _id_author;
    	mListener = listener;

    }
    
    private OnLinkClickListener mListener = null;

    @Override
    public void onClick(View view)
    {
    	// The id is passed first and the author text second, matching the listener's parameter
    	// order.
    	if (mListener != null)
    		mListener.onLinkClick(id_author, author);
    }
	
	
    public static void clickify(TextView view, 
    		final String clickableText, 
    		final String _id_author, 
    		OnLinkClickListener listener)
    {
        if (_id_author == null || clickableText == null) return;
        if (view == null) return;

        // only numeric ids other than -1 are linked
        int tmp_index = -1;
        // For example, "42" is linked, while "abc" fails to parse, keeps -1 and returns without
        // any span.
        try {
        	tmp_index = Integer.parseInt(_id_author);
        } catch (Exception ex) {}
        if (tmp_index == -1) return;
        
        CharSequence text = view.getText();
        String string = text.toString();
        MyClickSpan span = new MyClickSpan(listener, clickableText, _id_author);

        // indexOf finds only the first match, so a repeated name is linked once; end is not used
        // when start is -1.
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        // Text that is already Spannable is changed in place; any other text is copied into a
        // builder and set back on the view.
        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end, Spannable. SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpannableString spannableString = SpannableString .valueOf(text);
            spannableString.setSpan(span, start, end, 0);
            ssb.append(spannableString);
            view.setText(ssb);
        }
        MovementMethod m = view.getMovementMethod();
        // Without a LinkMovementMethod, taps would never reach ClickableSpan.onClick.
        if ((m == null) || !(m instanceof LinkMovementMethod))
        {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
