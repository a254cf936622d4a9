/*
 * Turns an HTML string into styled text where each link, whether written in the markup or found by
 * Linkify, becomes an uncolored-underline NativeURLSpan in the link color, and expression strings
 * are replaced by images. Touches go through SpannableLinkMovementMethod, which fires the span
 * under the finger or, when no span is hit, the click listener stored by setOnClickListener. The
 * static stopClick flag is set by the long-click and context-menu wrappers and consumed by the
 * next click, so a long press does not also open a link. A separate spacing mode rebuilds the text
 * with scaled non-breaking spaces between characters.
 */
package com.welbefen.kit.internal.common.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.Linkify;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactVerificationActivity;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.logutils.MXLog;

public class SpannableTextView extends MXVariableTextView implements IGetLineSpaceExtra {

	private Context mContext;
	private OnLayoutListener mOnLayoutListener;
	/**
	 * Plain string of the last parsed HTML, without markup; empty when the input was null or
	 * empty.
	 */
	private String fullText;
	private String plainText;
    /**
     * Raw string last passed to setText(String) or setSpacingText; applySpacing and
     * getLinkPlainText both read it.
     */
    private String orignText;
    private float spacing = 0;
    /**
     * Replaced in the constructor by the resource color, so this literal is only the initial
     * value.
     */
    private int COLOR_LINK_TEXT = 0xFF2F7DCD;

	/**
	 * Set by a long click or a context menu so that the click which follows
	 * is swallowed instead of being passed to links or the click listener.
	 */
	private static boolean stopClick = false;
	

	public SpannableTextView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		mContext = context;
		mRect = new Rect();
		COLOR_LINK_TEXT = mContext.getResources().getColor(R.color.mx_common_link_text_color);
	}

    @Override
    public int getSpaceExtra() {
        return calculateExtraSpace();
    }

    private Rect mRect;

    /**
     * Returns the gap below the last line between the line box bottom and the glyph descent, e.g.
     * bottom 120, baseline 100, descent 8 gives 12. It is nonzero only when the measured height
     * equals the layout height; otherwise, and when there are no lines, it returns 0.
     */
    public int calculateExtraSpace() {
        int lastLineIndex = this.getLineCount();
        lastLineIndex--;
        // Without any line the index is -1
        if (lastLineIndex >= 0) {
            Layout localLayout = this.getLayout();
            int baseline = this.getLineBounds(lastLineIndex, mRect);
            int measuredHeight = getMeasuredHeight();
            int layoutHeight = getLayout().getHeight();
            if (measuredHeight == layoutHeight) {
                Paint.FontMetricsInt localFontMetricsInt = localLayout.getPaint().getFontMetricsInt();
                return mRect.bottom - (baseline + localFontMetricsInt.descent);
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * set the rich text. Rich text means that there are urls in the text.
     * All '\n' characters are removed first.
     */

	public void setRichText(String source) {
        if (source != null) {
            // Passes a String, so this goes through the HTML-parsing setText(String) below, not
            // TextView's plain setter.
            this.setText(source.replaceAll("\n", ""));
        }
	}

    /**
     * Converts all '\n' characters to <br/> before setting the text.
     */
    public void setUnRichText(String unRichText) {
        if (unRichText != null) {
            // HTML collapses raw newlines, so they become <br/> to survive Html.fromHtml in
            // setText(String).
            this.setText(unRichText.replaceAll("\n", "<br/>"));
        }
    }

	public String getFullText() {
		return fullText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

    public static String getCopyText(String msg){
        if(msg == null || "".equals(msg))
            return "";
        CharSequence text = Html.fromHtml(msg);
        int end = text.length();
        StringBuffer sb = new StringBuffer(text.toString());

        if (text instanceof Spannable) {
            try {
                Spannable s = (Spannable) text;
                URLSpan[] old = s.getSpans(0, end, URLSpan.class);
                for (int i = old.length - 1; i >= 0; i--) {
                    sb = sb.replace(s.getSpanStart(old[i]),s.getSpanEnd(old[i]),old[i].getURL());

                }
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                return StringUtils.getLinkPlainText(msg);
            }
        }
        return sb.toString();
    }

    /**
	 * Parse urls from the html text and convert expression strings to images.
	 */
    public void setText(String text) {
        this.orignText = text;
        if (text == null || "".equals(text)) {
            fullText = "";
            // The cast picks TextView's CharSequence setter and avoids re-entering this overload.
            this.setText((CharSequence) "");
            return;
        }
        CharSequence styledText = Html.fromHtml(text);
        fullText = styledText.toString();
        int end = styledText.length();

        if (styledText instanceof Spannable) {
            try {
                Spannable s = (Spannable) styledText;
                URLSpan[] old = s.getSpans(0, end, URLSpan.class);
                // Sets the parsed text first so getText returns the view's own copy, which the
                // SpannableString below copies along with its spans.
                this.setText(styledText);
                //URLSpan
                SpannableString sp = new SpannableString(getText());
                // Each HTML link is swapped for a NativeURLSpan with the same range plus a color
                // span, and the original URLSpan is removed so only the custom click handling
                // remains.
                for (URLSpan span : old) {
                    NativeURLSpan myURLSpan = new NativeURLSpan(span.getURL());
                    sp.setSpan(myURLSpan, s.getSpanStart(span), s.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(COLOR_LINK_TEXT), s.getSpanStart(span), s.getSpanEnd(span),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    myURLSpan.setSpanText(styledText.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span)).toString());

                    sp.removeSpan(span);
                }
                // Links found by Linkify
                Linkify.addLinks(sp, 15);
                // Second pass converts the URLSpans that Linkify just added in the same way.
                URLSpan[] old1 = sp.getSpans(0, end, URLSpan.class);
                for (URLSpan span : old1) {
                    NativeURLSpan myURLSpan = new NativeURLSpan(span.getURL());
                    sp.setSpan(myURLSpan, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(COLOR_LINK_TEXT), sp.getSpanStart(span), sp.getSpanEnd(span),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    myURLSpan.setSpanText(styledText.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span)).toString());
                    sp.removeSpan(span);
                }
                float realScale = getTextSize();
                // Replaces expression strings with images scaled by the current scale and text
                // size.
                this.setText(ConversationSmileyConversionUtil.getInstace(mContext).getExpressionString(mContext, sp,
                        getScale(), realScale));
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                // On any failure the parsed text is shown without custom link handling or
                // expression images.
                this.setText(styledText);
            }
        } else {
            this.setText(styledText);
        }

        // Set on every non-empty call, since the link clicks and the stored click listener both
        // depend on this movement method.
        setMovementMethod(SpannableLinkMovementMethod.getInstance());
    }

	/**
	 * Enlarges the current scale by 1.5 times.
	 */
	public void setEnlarge() {
		float scale = getScale();
		setScale(scale * 1.5f);
	}

	/**
	 * Set long click listener for SpannableTextView. The {@link #stopClick} is
	 * modified to not perform onClick operation.
	 */
	@Override
	public void setOnLongClickListener(final OnLongClickListener l) {
		// Always installs a wrapper, even for a null listener, so a long press still sets
		// stopClick and the following release is not treated as a click.
		super.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				stopClick = true;
				if (l != null)
					return l.onLongClick(v);
				return false;
			}
		});
	}

	/**
	 * For specified view, long click is not allowed
	 */
	public void forbidLongClick() {
		// The wrapper still sets stopClick and, with no listener, returns false.
		setOnLongClickListener(null);
	}

	@Override
	public void setOnCreateContextMenuListener(final OnCreateContextMenuListener l) {
		super.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Same reason as for long clicks: the release that ends a context-menu press must
				// not open a link.
				stopClick = true;
				if (l != null)
					l.onCreateContextMenu(menu, v, menuInfo);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	private OnClickListener clickListener = null;

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is only stored, not passed to the superclass; only
		// SpannableLinkMovementMethod calls it, and only while the view is clickable, which this
		// override does not set.
		clickListener = l;
	}

	public OnClickListener getOnClickListener() {
		return clickListener;
	}

	public void setOnLayoutListener(OnLayoutListener mOnLayoutListener) {
		this.mOnLayoutListener = mOnLayoutListener;
	}

	public void removeOnLayoutListener(OnLayoutListener listener) {
		if (mOnLayoutListener == listener) {
			mOnLayoutListener = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The listener runs after the superclass layout, so line counts and the layout are
		// available to it.
		super.onLayout(changed, left, top, right, bottom);
		if (mOnLayoutListener != null) {
			mOnLayoutListener.onLayouted(this);
		}
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// Lets context-menu handlers reach this view through the menu info.
		return new SpannableTextViewContextMenuInfo(this);
	}

	private static class NativeURLSpan extends ClickableSpan {
		private String mUrl;
		private String spanText;

		NativeURLSpan(String url) {
			mUrl = url;
		}

		public void setSpanText(String spanText) {
			this.spanText = spanText;
		}

		@Override
		public void onClick(View widget) {
			// Consumes the flag left by a long press or context menu and ignores this click.
			if (stopClick) {
				stopClick = false;
				return;
			}
            // Links act only while a current user with a current identity is cached; otherwise the
            // click does nothing.
            if ((MXCacheManager.getInstance().getCurrentUser() != null) && (MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() != null)) {
                if (mUrl.startsWith("#users")) {
                    String[] s = mUrl.split("/");
                    // The id is the second "/"-separated part of the URL.
                    WBSysUtils.viewPersonInfo(widget.getContext(), Integer.parseInt(s[1]));
                } else if (mUrl.startsWith("#topics")) {
                    int id = Integer.valueOf(mUrl.replaceFirst("#topics/", "")).intValue();
                    Intent intent = new Intent(widget.getContext(), TopicsDetailActivity.class);
                    intent.putExtra("topic_id", id);
					// Drops the first and last characters of the displayed link text to form the
					// topic name.
					intent.putExtra("topic_name", spanText.substring(1, spanText.length() - 1));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					widget.getContext().startActivity(intent);

				} else if (mUrl.startsWith("#groups")) {
					String[] s = mUrl.split("/");
					MXUIEngine.getInstance().switchToCircle(widget.getContext(), Integer.parseInt(s[1]));
				} else if (mUrl.startsWith("#verification")) {

					if (MXCacheManager.getInstance().getCurrentUser() != null
							&& MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() != null) {

						Intent i = new Intent(widget.getContext(), ContactVerificationActivity.class);
						// The third "/"-separated part holds one or two comma-separated ids.
						String[] userParam = mUrl.split("/")[2].split(",");
						int personalId = 0;
						if (userParam.length == 2) { // verify the party that is not the current identity
							int current_user_identity_id = MXCacheManager.getInstance().getCurrentUser()
									.getCurrentIdentity().getId();
							String identityId = String.valueOf(current_user_identity_id);

							String userPersonalId;
							// With two ids the one that differs from the current identity is used,
							// e.g. "12,34" with identity 12 gives 34.
							if (TextUtils.equals(userParam[0], identityId)) {
								userPersonalId = userParam[1];
							} else {
								userPersonalId = userParam[0];
							}
							personalId = Integer.valueOf(userPersonalId);
						} else if (userParam.length == 1) {
							personalId = Integer.valueOf(userParam[0]);
						} else { // personal_id is a invalidate value, no need
									// to jump
							return;
						}
						i.putExtra("personal_id", personalId);
						widget.getContext().startActivity(i);
					}
				} else if (mUrl.startsWith("#revokeMsgEdit")) {
                    // Takes the URL from index 17 on, and only the part before the first comma is
                    // passed on.
                    String conversationId = mUrl.substring(17, mUrl.length());
                    String[] str = conversationId.split(",");
                    ChatController.getInstance().addConversationEditContent(widget.getContext(),str[0]);
                } else {
					Uri uri = Uri.parse(mUrl);
					if (uri != null && "mailto".equals(uri.getScheme())) {

						Context context = widget.getContext();
						PackageManager pm = context.getPackageManager();
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("com.android.browser.application_id", context.getPackageName());

						// A mailto link with no activity to handle it shows a toast instead of
						// starting anything.
						ResolveInfo info = pm.resolveActivity(intent, 0);

						if (info == null) {
							WBSysUtils.toast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
							return;
						}

						// When mail is enabled, the intent is sent to the built-in composer
						// instead of an external app.
						if (  MXFeatureEngine.getInstance(context).isMailEnable() && MXMail.isMailAppEnable(context)) {
							intent.setClass(context, MessageCompose.class);
						}
						context.startActivity(intent);
					} else {
						Context context = widget.getContext();
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.putExtra("com.android.browser.application_id", context.getPackageName());
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							MXLog.e("mx_app_warning", e);
						}
					}
				}
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Keeps the color from the paint but removes the underline that ClickableSpan draws.
			ds.setUnderlineText(false);
		}
	}

	public static class SpannableTextViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public SpannableTextViewContextMenuInfo(View spannableTextView) {
			this.targetView = (SpannableTextView) spannableTextView;
		}

		public SpannableTextView targetView;
	}

	public interface OnLayoutListener {
		public void onLayouted(TextView spannableTextView);
	}

	/**
	 * Single shared instance that routes touches to links or to the view's stored click listener.
	 */
	private static class SpannableLinkMovementMethod extends ScrollingMovementMethod {
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();

			Layout layout = null;
			if (widget.isClickable()) {
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();

					// Converts touch coordinates into layout coordinates by removing padding and
					// adding scroll, so the hit offset matches the text.
					x -= widget.getTotalPaddingLeft();
					y -= widget.getTotalPaddingTop();

					x += widget.getScrollX();
					y += widget.getScrollY();

					layout = widget.getLayout();
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);

					ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

					if (link.length != 0) {
						if (action == MotionEvent.ACTION_UP) {
							link[0].onClick(widget);
						}

						// ACTION_DOWN on a link is consumed too, so the matching ACTION_UP reaches
						// this method and fires the span.
						return true;
					} else {
						if (action == MotionEvent.ACTION_UP) {
							SpannableTextView m = (SpannableTextView) widget;
							if (null != m.getOnClickListener()) {
								// Outside links, a release after a long press clears the flag
								// instead of calling the listener.
								if (stopClick) {
									stopClick = false;
								} else {
									m.getOnClickListener().onClick(widget);
								}
							}
						}
						// Clears any selection left by touches outside links.
						Selection.removeSelection(buffer);
					}

				}
				// Every touch is consumed while the view is clickable, so scrolling from the
				// superclass is never reached.
				if (widget.isClickable()) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		public static MovementMethod getInstance() {
			if (sInstance == null)
				sInstance = new SpannableLinkMovementMethod();

			return sInstance;
		}

		private static SpannableLinkMovementMethod sInstance;
	}

    /**
     * Returns the text given to setPlainText if any, otherwise plain text derived from the raw
     * string of the last setText(String) or setSpacingText.
     */
    public String getLinkPlainText() {
        if (plainText != null)
            return plainText;
        else
            return StringUtils.getLinkPlainText(orignText);
    }

    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        applySpacing();
    }

    public void setSpacingText(String text){
        this.orignText = text;
        applySpacing();
    }

    /**
     * Inserts a non-breaking space between each pair of characters and scales each space's width
     * by (spacing + 1) / 10, e.g. "ab" becomes "a", space, "b" with the span on index 1; spacing 0
     * gives 0.1 and spacing 9 gives full width. The raw string is used, with no HTML parsing or
     * link spans, and it replaces whatever text was shown.
     */
    private void applySpacing() {
        if (orignText == null) {
            return;
        }
        StringBuilder space = new StringBuilder();
        for (int i = 0; i < orignText.length();) {
            space.append(orignText.charAt(i));

            ++i;
            if (i < orignText.length()) {
                space.append("\u00A0");
            }
        }
        SpannableString s = new SpannableString(space.toString());
        if (space.toString().length() > 1) {
            for (int i = 1; i < space.toString().length(); i += 2) {
                s.setSpan(new ScaleXSpan((spacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(s, BufferType.SPANNABLE);
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }
}
