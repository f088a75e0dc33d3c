// Stand-in for the guide overlay library (lib.guide.tutorial.view) used by the home screen's
// first-run tip and the editor's guided tour: an overlay over the activity that dims the screen
// around a target view and shows a title and a description next to it, once the target is laid
// out; a tap dismisses it and calls its listener. No such library is served, so this is the
// project's own plain version.
package lib.guide.tutorial.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.guide.tutorial.view.listener.TutorialListener;

public class TutorialView extends FrameLayout {
    private final View target;
    private final DismissType dismissType;
    private final TutorialListener listener;
    private final LinearLayout messageBox;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final int margin;

    private TutorialView(Builder builder) {
        super(builder.context);
        target = builder.target;
        dismissType = builder.dismissType;
        listener = builder.listener;
        margin = dp(16);
        setWillNotDraw(false);

        dimPaint.setColor(0xB3000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(dp(2));
        framePaint.setColor(Color.WHITE);

        messageBox = new LinearLayout(builder.context);
        messageBox.setOrientation(LinearLayout.VERTICAL);
        messageBox.setPadding(margin, margin, margin, margin);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        messageBox.setBackground(background);
        if (builder.title != null) {
            TextView titleView = new TextView(builder.context);
            titleView.setText(builder.title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            messageBox.addView(titleView);
        }
        if (builder.description != null) {
            TextView descriptionView = new TextView(builder.context);
            descriptionView.setText(builder.description);
            descriptionView.setTextColor(Color.DKGRAY);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageBox.addView(descriptionView);
        }
        LayoutParams boxParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        boxParams.leftMargin = margin;
        boxParams.rightMargin = margin;
        addView(messageBox, boxParams);

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissType == DismissType.anywhere) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Puts the overlay over the activity, at once if the target is laid out, else as soon as it is.
     */
    public void show() {
        if (target == null || target.isLaidOut()) {
            attach();
            return;
        }
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!target.isLaidOut()) return;
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                attach();
            }
        });
    }

    /**
     * Takes the overlay away and tells the listener.
     */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) {
            listener.onEvent(target);
        }
    }

    private void attach() {
        if (getParent() != null) return;
        Activity activity = findActivity(getContext());
        ViewGroup root = activity != null ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) target.getRootView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The target's bounds in this overlay's coordinates; empty without a target. */
    private void updateTargetRect() {
        if (target == null) {
            targetRect.setEmpty();
            return;
        }
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int left = targetLocation[0] - ownLocation[0];
        int top = targetLocation[1] - ownLocation[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetRect();
        // The message goes below the target when it fits there, else above it.
        int boxHeight = messageBox.getMeasuredHeight();
        int y;
        if (targetRect.isEmpty()) {
            y = (getHeight() - boxHeight) / 2;
        } else if (targetRect.bottom + margin + boxHeight <= getHeight()) {
            y = targetRect.bottom + margin;
        } else {
            y = Math.max(0, targetRect.top - margin - boxHeight);
        }
        messageBox.setTranslationY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateTargetRect();
        int w = getWidth();
        int h = getHeight();
        if (targetRect.isEmpty()) {
            canvas.drawRect(0, 0, w, h, dimPaint);
            return;
        }
        // Dims everything but the target, then frames the target.
        canvas.drawRect(0, 0, w, targetRect.top, dimPaint);
        canvas.drawRect(0, targetRect.bottom, w, h, dimPaint);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, dimPaint);
        canvas.drawRect(targetRect.right, targetRect.top, w, targetRect.bottom, dimPaint);
        canvas.drawRect(targetRect, framePaint);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String description;
        private View target;
        private DismissType dismissType = DismissType.anywhere;
        private TutorialListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setListener(TutorialListener listener) {
            this.listener = listener;
            return this;
        }

        public TutorialView build() {
            return new TutorialView(this);
        }
    }
}
