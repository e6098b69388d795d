/*
 * An EditText that accepts only money amounts: digits with at most one decimal point, at most two
 * decimals and at most 13 digits before the point. Keystrokes are screened in three places: the
 * input connection refuses multi-character commits that are not all digits, the input filter
 * rejects characters by position, and the text watcher reshapes whatever text results. The
 * watcher's reshaping runs only while a TextChangedCallback is set, though the ischeck flag makes
 * change() run even without one. Selection action modes are suppressed, so the cut, copy and paste
 * bar never appears.
 */
package com.welrovel.zhixia.customViews;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class MoneyEditText
  extends EditText
{
  /**
   * Limit for the integer part, used by both the filter and the watcher's truncation.
   */
  private int maxDigitsBeforePoint = 13;
  TextChangedCallback textChangedCallback;
  /**
   * When false, the filter replaces every insertion with "", so typing does nothing; a deletion's
   * source is already empty, so deletions still apply.
   */
  private boolean canEdit = true;
  /**
   * When true, change() also runs at the start of every afterTextChanged, even with no callback
   * set.
   */
  private boolean ischeck = false;
  
  public MoneyEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          MoneyEditText.this.setCursorVisible(true);
        }
        // Returning false lets the normal touch handling (focus, cursor placement) continue.
        return false;
      }
    });
    
    addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (MoneyEditText.this.textChangedCallback == null) {
          return;
        }
        
        // The callback never sees empty text: it gets "0" instead.
        text = TextUtils.isEmpty(text) ? "0" : text;
        
        MoneyEditText.this.textChangedCallback.beforeTextChanged(text, start, count, after);
      }


      public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (MoneyEditText.this.textChangedCallback == null) {
          return;
        }

        text = TextUtils.isEmpty(text) ? "0" : text;
        
        MoneyEditText.this.textChangedCallback.onTextChanged(text, start, before, count);
        MoneyEditText.this.setCursorVisible(true);
      }


      public void afterTextChanged(Editable editable) {
        if (MoneyEditText.this.ischeck) {
          // The listener is still attached here, so a setText inside change() fires this watcher
          // again.
          MoneyEditText.this.change();
        }

        if (MoneyEditText.this.textChangedCallback == null) {
          return;
        }

        // Detached so the edits below do not re-enter this method; it is re-attached at the end.
        MoneyEditText.this.removeTextChangedListener(this);

        if (".".equals(MoneyEditText.this.getText().toString())) {
          MoneyEditText.this.setText("0");
        }

        // A leading point gets a zero, so ".5" becomes "0.5".
        if (MoneyEditText.this.getText().toString().length() > 1 &&
                ".".equals(MoneyEditText.this.getText().toString().substring(0, 1))) {
          MoneyEditText.this.getText().insert(0, "0");
        }
        // With no point, digits past the limit are cut: 15 digits become delete(13, 15), leaving
        // 13.
        if (!
                MoneyEditText.this.getText().toString().contains(".") && MoneyEditText.this

                .getText().length() > MoneyEditText.this.maxDigitsBeforePoint) {
          MoneyEditText.this.getText().delete(MoneyEditText.this.maxDigitsBeforePoint, MoneyEditText.this
                  .getText().length());
        }
        // delTopZero reads substring(0, 2), so it needs at least two characters. "007" becomes
        // "7", and "000" is emptied entirely.
        if (MoneyEditText.this.getText().length() > 1) {
          MoneyEditText.this.delTopZero(MoneyEditText.this);
        }
        // Only the callback's argument becomes "0"; the field's own text stays empty.
        editable = TextUtils.isEmpty(editable.toString()) ?
                Editable.Factory.getInstance().newEditable("0") : editable;
        // Runs after the steps above so the two-decimal and leading-zero rules apply to the
        // reshaped text.
        MoneyEditText.this.change();
        MoneyEditText.this.textChangedCallback.afterTextChanged(editable);
        MoneyEditText.this.setCursorVisible(true);
        
        MoneyEditText.this.addTextChangedListener(this);
      }
    });
    // The keyboard offers digits and a decimal point.
    setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    

    // setFilters replaces the whole filter array, including any filters set from the layout.
    InputFilter[] filters = new InputFilter[1];

    filters[0] = new InputFilter() {
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!MoneyEditText.this.canEdit) {
          return "";
        }


        // A point typed into an empty field is inserted as "0.".
        if (source.equals(".") && dest.toString().length() == 0) {
          return "0.";
        }
        if (dest.toString().contains(".")) {
          int dotIndex = dest.toString().indexOf(".");
          // The substring from the point has length 3 when two decimals exist, as ".34" in
          // "12.34". A further character is then rejected when the cursor sits after the point.
          if (dest.toString().substring(dotIndex).length() == 3 && MoneyEditText.this
                  .getSelectionStart() > dotIndex) {
            return "";
          }
        }

        // On "0" with the cursor after it, only a point may follow, so "05" cannot form.
        if ("0".equals(dest.toString()) && MoneyEditText.this.getSelectionStart() == 1 && !source.equals(".")) {
          return "";
        }
        if ("0.0".equals(dest.toString()) && source.equals("0"))
        {
          return "";
        }
        // A point may enter pointless text only when the text has at most one character, or the
        // cursor is at the end or one or two places before it. For "12345" with the cursor at 3,
        // this gives "123.45"; with the cursor at 1 it is rejected.
        if (!
                dest.toString().contains(".") && source.equals(".") && MoneyEditText.this
                .getSelectionStart() != MoneyEditText.this.getText().length() - 2 && MoneyEditText.this
                .getSelectionStart() !=
                MoneyEditText.this.getText().length() - 1 && MoneyEditText.this
                .getText().length() > 1 && MoneyEditText.this
                .getSelectionStart() != MoneyEditText.this.getText().length()) return "";
        if (dest.toString().contains(".")) {
          // With 13 digits before the point, input is accepted only at cursor 14 or 15, just after
          // the point.
          if (dest.toString().indexOf(".") == MoneyEditText.this.maxDigitsBeforePoint && MoneyEditText.this
                  .getSelectionStart() != 14 && MoneyEditText.this
                  .getSelectionStart() != 15)
            return "";
        } else if (dest.toString().length() == MoneyEditText.this.maxDigitsBeforePoint && !source.equals(".")) {
          return "";
        }



        // Null keeps the source as typed.
        return null;
      }
    };
    setFilters(filters);

    setCustomSelectionActionModeCallback(new ActionMode.Callback() {
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }


      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false here stops the action mode from starting.
        return false;
      }


      public void onDestroyActionMode(ActionMode mode) {}


      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }
    });
  }

  boolean textCanBeSelected() {
    return false;
  }

  boolean canCut() {
    return false;
  }

  boolean canPaste() {
    return false;
  }

  boolean canCopy() {
    return false;
  }

  boolean canSelectText() {
    return false;
  }

  boolean canSelectAllText() {
    return false;
  }

  public void setTextChangedCallback(TextChangedCallback textChangedCallback) {
    this.textChangedCallback = textChangedCallback;
  }


  public boolean isCanEdit() {
    return this.canEdit;
  }

  public void setCanEdit(boolean canEdit) {
    this.canEdit = canEdit;
  }

  public boolean isIscheck() {
    return this.ischeck;
  }

  public void setIscheck(boolean ischeck) {
    this.ischeck = ischeck;
  }

  // Collapses a leading zero followed by a digit to "0" and keeps at most two decimals.
  private void change() {
    String str = getText().toString();
    // The whole text collapses, not just the zero: "012" becomes "0" with the cursor at 1.
    if ((str.startsWith("0")) && str.length() >= 2) {
      if (!".".equals(String.valueOf(str.charAt(1)))) {
        setText("0");
        setSelection(1);
        str = "0";
      }
    }
    char[] chars = str.toCharArray();
    int dotIndex = -1;
    for (int j = 0; j < chars.length; j++) {
      if (".".equals(String.valueOf(chars[j]))) {
        dotIndex = j;
        break;
      }
    }
    // Example: "1.234" has its point at 1 and length 5 > 4, so it becomes "1.23" with the cursor
    // at the end.
    if ((dotIndex != -1) && (chars.length > dotIndex + 3)) {
      String cut = str.substring(0, dotIndex + 3);
      setText(cut);
      setSelection(cut.length());
    }
  }


  // Removes leading zeros unless the text starts with "0.".
  private void delTopZero(EditText editText) {
    if ("0.".equals(editText.getText().toString().substring(0, 2))) {
      return;
    }
    int zeroCount = 0;
    // Counts zeros from the start up to the first other character: "0012" gives 2, leaving "12".
    for (int j = 0; j < editText.getText().length(); j++) {
      if ("0".equals(editText.getText().toString().substring(j, j + 1))) {
        zeroCount++;
      } else {
        break;
      }
    }
    editText.getText().delete(0, zeroCount);
  }



  public InputConnection onCreateInputConnection(EditorInfo editorInfo)
  {
    // With no base connection, null is returned and nothing is wrapped.
    if (super.onCreateInputConnection(editorInfo) == null) {
      return null;
    }
    return new MoneyInputConnection(super.onCreateInputConnection(editorInfo), false);
  }
  
  /**
   * before and on calls receive "0" in place of empty text; afterTextChanged receives the editable
   * after the watcher's reshaping.
   */
  public static abstract interface TextChangedCallback
  {
    public abstract void beforeTextChanged(CharSequence text, int start, int count, int after);
    
    public abstract void onTextChanged(CharSequence text, int start, int before, int count);
    
    public abstract void afterTextChanged(Editable editable);
  }
  
  class MoneyInputConnection extends InputConnectionWrapper implements InputConnection {
    public MoneyInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }


    public boolean setSelection(int start, int end) { return super.setSelection(start, end); }


    public boolean commitText(CharSequence text, int newCursorPosition)
    {
      // "." as a regex matches any single character. So all-digit strings, including empty, and
      // any one character pass through, while a commit such as "1.5" is refused.
      if (
        !text.toString().matches("^[0-9]*$") && !text.toString().matches(".")) {
        return false;
      }

      return super.commitText(text, newCursorPosition);
    }


    public boolean sendKeyEvent(KeyEvent event)
    {
      return super.sendKeyEvent(event);
    }
  }
}
