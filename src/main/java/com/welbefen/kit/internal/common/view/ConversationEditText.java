/*
 * Intercepts paste actions on a chat input so that clipboard text goes through
 * ConversationSmileyConversionUtil.paste instead of the default paste. The utility receives this
 * field and the limit set through setMaxLength, so that limit should be set before the user
 * pastes. A static helper also attaches a delete-key listener to any EditText to handle the at-me
 * mention text.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.ui.widget.MXVariableEditText;

/**
 * 该类专门用于处理聊天组件中，当进行粘贴时的事件控制
 */
public class ConversationEditText extends MXVariableEditText {
	static final int ID_PASTE = android.R.id.paste;
	static final int ID_PASTE_AS_PLAIN_TEXT = android.R.id.pasteAsPlainText;
	private int maxLength = -1;//用于限制输入的长度，-1表示不限制
	private Context mContext;

	public ConversationEditText(Context context){
		super(context);  
        mContext=context;  
	}
	
	public ConversationEditText(Context context, AttributeSet attrs){  
        super(context, attrs);  
        mContext=context;  
    }  
	  
    public ConversationEditText(Context context, AttributeSet attrs, int defStyle){  
        super(context, attrs, defStyle);  
        mContext=context;  
    }

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	/**
	 * Both paste ids take the same path. The clipboard's text goes to the conversion utility, and
	 * returning true marks the item as handled, so the base class never pastes as well. With an
	 * empty clipboard the method returns false without calling the base class, so nothing is
	 * pasted.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		ClipboardManager clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
		switch (id) {  
		case ID_PASTE: 
			if(clip.getText() != null){
		   		ConversationSmileyConversionUtil.getInstace(mContext).paste(mContext, ConversationEditText.this, clip.getText().toString() , maxLength);
		   		return true;
		   	}
			return false;
       	case ID_PASTE_AS_PLAIN_TEXT:  
       		if(clip.getText() != null){
       			ConversationSmileyConversionUtil.getInstace(mContext).paste(mContext, ConversationEditText.this, clip.getText().toString(), maxLength);
	   			return true;
       		}
	       	return false;
       	default:  
       		// All other menu items keep the default EditText behaviour.
       		return super.onTextContextMenuItem(id);  
		}  
	}
	
	
	/**
     * 处理 EditText的OnKeyListener事件，针对@我
     */
    public static void handleOnKeyListener(final EditText textContent){
        if(textContent == null){
            return;
        }
        final Resources res = textContent.getResources();
        // The listener returns false in every case, so after these edits the view still processes
        // the delete key itself and performs its normal one-character deletion.
        textContent.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DEL){
                	if(event.getAction() == KeyEvent.ACTION_DOWN){
                		// Both values are read before any edit. A cursor at or past the total
                		// length means the caret sits at the end of the text, which the checks
                		// below require.
                		int cursor = textContent.getSelectionStart();
                		int total = textContent.getText().length();
        				if(textContent != null && textContent.getText().toString().contains("@")
        						&& textContent.getText().toString().contains(res.getString(R.string.mx_conversation_person_at_me))
        						&& cursor >= total){
        					int number = StringUtils.appearNumber(textContent.getText().toString(), "@");
        					if(cursor >= total){
        						if(textContent.getText().toString().endsWith((res.getString(R.string.mx_conversation_person_at_me)))){
                                    // When the text ends with the at-me text, the span from the
                                    // index that StringUtils.appearNumberIndex reports for the @
                                    // count up to the caret is deleted. The at-me text is then
                                    // appended again and the caret moves to the end.
                                    textContent.getText().delete(StringUtils.appearNumberIndex(textContent.getText().toString(), "@", number), cursor);
        							textContent.setText(textContent.getText() + res.getString(R.string.mx_conversation_person_at_me));
        							textContent.setSelection(textContent.getText().length());
								}
							}else{
								String text = textContent.getText().toString().substring(0, cursor);
        						int atCount = StringUtils.appearNumber(text, "@");
        						if(text != null && text.contains("@") && text.endsWith((res.getString(R.string.mx_conversation_person_at_me)))){
        							int index = StringUtils.appearNumberIndex(text, "@", atCount);
        							textContent.getText().delete(index, cursor);
        							if(!textContent.getText().toString().endsWith("@")){
        								textContent.setText(textContent.getText() + res.getString(R.string.mx_conversation_person_at_me));
									}
            						textContent.setSelection(index);
        						}
							}
        				}
        				// Independently, when the caret is at the start and the field holds
        				// exactly the at-me text, the whole field is cleared.
        				if(cursor == 0 && textContent.getText().toString().equals(res.getString(R.string.mx_conversation_person_at_me))){
        					textContent.getText().delete(0, textContent.length());      			
        				}
        			}
                }
                return false;
            }
        });
    }
}
