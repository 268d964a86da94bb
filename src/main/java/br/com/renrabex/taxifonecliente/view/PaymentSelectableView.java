/*
 * A LinearLayout row for one payment option with a title, a price, a check image shown when
 * selected, and an optional text input shown only while selected. The two-argument constructor
 * reads options from XML attributes and then runs init. init wires clicks, applies the hint and
 * text colour, and starts the row unselected. Clicks on the description area may select the row
 * and are forwarded, with this view as the argument, to the listener stored by setOnClickListener.
 * setSelected drives all selection visuals, including showing the input and keeping the soft
 * keyboard visible once the input gains focus.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;

public class PaymentSelectableView extends LinearLayout {

    private String title = "";
    private boolean selected;
    private boolean clickable = true;
    private boolean autoSelect = true;
    private boolean readonly = false;
    private boolean showInput = false;
    private String inputHint = "";
    private View.OnClickListener onClickListener;
    private int textColor;

    private LinearLayout contentLayout;
    private ImageView selectedImageView;
    private LinearLayout descriptionLayout;
    private TextView titleTextView;
    private TextView priceTextView;
    private EditText inputEditText;
    private Object value;

    /**
     * Unlike the attribute constructor, this one does not call init, so no click handling is wired
     * and the check image and input keep their layout state until setSelected or init is called.
     */
    public PaymentSelectableView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.payment_selectable_view, this);

        contentLayout = findViewById(R.id.contentLayout);
        selectedImageView = findViewById(R.id.selectedImageView);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        titleTextView = findViewById(R.id.titleTextView);
        priceTextView = findViewById(R.id.priceTextView);
        inputEditText = findViewById(R.id.inputEditText);
    }

    public PaymentSelectableView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
            attributeSet,
            R.styleable.PaymentSelectableView,
            0, 0);

        // getString yields null when the attribute is absent, so title can be null here; textColor
        // defaults to 0, which init treats as no custom colour.
        title = typedArray.getString(R.styleable.PaymentSelectableView_title);
        clickable = typedArray.getBoolean(R.styleable.PaymentSelectableView_clickable, true);
        autoSelect = typedArray.getBoolean(R.styleable.PaymentSelectableView_autoSelect, true);
        readonly = typedArray.getBoolean(R.styleable.PaymentSelectableView_readonly, false);
        showInput = typedArray.getBoolean(R.styleable.PaymentSelectableView_showInput, false);
        inputHint = typedArray.getString(R.styleable.PaymentSelectableView_inputHint);
        textColor = typedArray.getColor(R.styleable.PaymentSelectableView_textColor, 0);
        // The TypedArray is returned with recycle once every attribute has been copied into
        // fields, and it is not touched afterwards.
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.payment_selectable_view, this);

        contentLayout = findViewById(R.id.contentLayout);
        selectedImageView = findViewById(R.id.selectedImageView);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        titleTextView = findViewById(R.id.titleTextView);
        priceTextView = findViewById(R.id.priceTextView);
        inputEditText = findViewById(R.id.inputEditText);

        init(context);
    }

    public void init(Context context) {
        titleTextView.setText(title);
        priceTextView.setText("");

        if (clickable) {
            TypedValue outValue = new TypedValue();
            this.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            descriptionLayout.setBackgroundResource(outValue.resourceId);

            // A readonly row only forwards clicks and never changes its own selection.
            if (readonly) {
                descriptionLayout.setOnClickListener(v -> {
                    if (onClickListener != null) {
                        // The listener receives this view rather than descriptionLayout, so it can
                        // read getValue or getInputValue from its argument.
                        onClickListener.onClick(this);
                    }
                });
            } else {
                descriptionLayout.setOnClickListener(view -> {
                    // Clicking never deselects, so an already selected row stays selected.
                    // autoSelect is read at click time, so setAutoSelect still takes effect after
                    // init.
                    if (autoSelect && !selected) {
                        this.setSelected(true);
                    }
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                });
            }
        }

        if (!showInput) {
            inputEditText.setVisibility(GONE);
        }
        inputEditText.setHint(inputHint != null ? inputHint : "");

        // setSelected(false) below resets the title colour, so this custom colour lasts only on
        // the price and the input.
        if (textColor != 0) {
            titleTextView.setTextColor(textColor);
            priceTextView.setTextColor(textColor);
            inputEditText.setTextColor(textColor);
        }


        // Starting unselected hides the check image and, when showInput is set, the input.
        this.setSelected(false);
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        selectedImageView.setVisibility(this.selected ? VISIBLE : INVISIBLE);
        titleTextView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

        int textColor;
        if (this.selected) {
            textColor = getResources().getColor(R.color.textColorStrong);
        } else {
            textColor = getResources().getColor(R.color.primary_text_gray);
        }

        titleTextView.setTextColor(textColor);

        // The input is visible only while showInput and selected are both true.
        if (showInput) {
            inputEditText.setVisibility(!selected ? GONE : VISIBLE);
            if (selected) {
                // The focus listener is attached before requestFocus, so the focus gain that
                // follows already forces the Activity's keyboard to stay visible; with a
                // non-Activity context nothing changes.
                inputEditText.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        Context context = getContext();
                        if (context instanceof Activity) {
                            ((Activity) context).getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                inputEditText.requestFocus();
            }
        } else {
            inputEditText.setVisibility(GONE);
        }
    }

    public void setLeftPadding(int marginDp) {
        float d = getResources().getDisplayMetrics().density;
        // Converts dp to px rounding to nearest: 11 dp at density 1.5 gives 16.5, plus 0.5 is
        // 17.0, so 17 px. The top, right and bottom paddings are set to 0.
        int margin = (int) (marginDp * d + 0.5f);
        contentLayout.setPadding(margin, 0, 0, 0);
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Overrides the View setter to store the listener instead of registering it, so clicks reach
     * it only through the descriptionLayout handler set in init.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setInputType(int typeNumber) {
        this.inputEditText.setInputType(typeNumber);
    }

    public String getInputValue() {
        return this.inputEditText.getText().toString();
    }


    public void setInputValue(String inputValue) {
        this.inputEditText.setText(inputValue);
    }

    /**
     * Changes only the displayed text; getTitle still returns the value read from attributes.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setPrice(Spanned price) {
        priceTextView.setText(price);
    }

    public void setInputHint(String inputHint) {
        this.inputEditText.setHint(inputHint);
        this.inputHint = inputHint;
    }

    /**
     * Only updates the flag; the input's visibility follows on the next setSelected call.
     */
    public void setShowInput(boolean showInput) {
        this.showInput = showInput;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    /**
     * clickable and readonly are read only inside init, so changing them later does not rewire
     * click handling unless init runs again.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isShowInput() {
        return showInput;
    }

    public String getInputHint() {
        return inputHint;
    }

    public Object getValue() {
        return value;
    }

    /**
     * An arbitrary object the caller attaches to this option; the view itself never reads it.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }
}
