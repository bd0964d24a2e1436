/*
 * Shows a draggable floating icon with a count badge above the current activity, and when the icon
 * is tapped it opens either an app grid or a promo dialog. getInstance gives one shared manager.
 * attach builds the overlay views and the touch handling, setItems supplies the list that decides
 * whether the icon may appear, and onResume adds, refreshes or removes the window. Bits of
 * SmartSystemHelper.sourceId, parsed as a binary string, choose the tap action (0x1), whether a
 * tap removes the icon (0x2) and whether it is shown at all (0x4). hide and updateIcon pass their
 * work through a Handler, so it runs on that handler's looper.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages floating window overlay functionality.
 * Handles creation, display, and interaction with floating icon windows.
 */
public class FloatWindowManager {

    /**
     * The single shared manager, created on the first getInstance call and kept from then on.
     */
    private static FloatWindowManager instance;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout container;
    private ImageView iconView;
    private TextView countView;
    private List<ItemData> items;
    /**
     * Set by a tap and cleared by attach. While the 0x2 bit is set it makes onResume remove the
     * icon instead of showing it again.
     */
    private boolean tapped;
    private Handler handler;
    /**
     * True once attach has built the views. Until then onResume returns at once, so windowManager,
     * container and countView are never used while still null.
     */
    private boolean attached;
    /**
     * Tracks whether container is currently added to windowManager, so onResume calls
     * updateViewLayout instead of a second addView, and removes the view only when it is there.
     */
    private boolean showing;
    private boolean enabled;
    private BadgeListener listener;

    public FloatWindowManager() {
        this.context = null;
        this.windowManager = null;
        this.layoutParams = null;
        this.container = null;
        this.iconView = null;
        this.countView = null;
        this.items = null;
        this.tapped = false;
        // This Handler is built with no Looper argument, so it is bound to the looper of the
        // thread that first calls getInstance. Both messages touch views, so that thread has to be
        // the one that owns them.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1, sent by hide: re-runs onResume with no activity, which keeps the
                    // saved context, and then reports the badge state to the listener.
                    case 1:
                        FloatWindowManager.this.onResume(null);
                        FloatWindowManager.this.notifyListener();
                        return;
                    // Message 2, sent by updateIcon, tries three sources for the icon in turn: the
                    // bitmap file named by spriteFileName, then a drawable resource found by
                    // getSpriteResId, then a drawable loaded by DrawableLoader. It does nothing
                    // before attach has set a context.
                    case 2:
                        if (FloatWindowManager.this.context == null)
                            return;
                        Bitmap bitmap = PromoPanelManager.getInstance().loadBitmap(FloatWindowManager.this.context, SmartSystemHelper.spriteFileName);
                        if (bitmap != null) {
                            FloatWindowManager.this.iconView.setImageBitmap(bitmap);
                            return;
                        }
                        int resId = FloatWindowManager.this.getSpriteResId(FloatWindowManager.this.context);
                        if (resId < 0) {
                            FloatWindowManager.this.iconView.setImageDrawable(DrawableLoader.loadDrawable(FloatWindowManager.this.context, "mbappsl_sprite.png"));
                            return;
                        }
                        FloatWindowManager.this.iconView.setImageResource(resId);
                        return;
                }
            }
        };
        this.attached = false;
        this.showing = false;
        this.enabled = false;
        this.listener = null;
    }

    /**
     * Uses reflection to read the named int field from the app's generated R$drawable class, so
     * the resource id need not be known when this class is compiled. Any failure, such as a
     * missing field, returns -1, which the handler treats as "not found".
     */
    private int getSpriteResId(Context context) {
        try {
            Class drawableClass = Class.forName(context.getPackageName() + ".R$drawable");
            return drawableClass.getField("mbappss_sprite").getInt(drawableClass);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * showing is cleared before the removal, so the manager treats the window as gone even if
     * removeView throws. That exception is only logged.
     */
    private void removeView() {
        this.showing = false;
        try {
            this.windowManager.removeView(this.container);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tapped is set first, so the 0x2 rule in onResume still applies if the action below throws.
     * For example, sourceId "11" parses to 3, which opens the app grid and removes the icon at
     * once, while "100" parses to 4, which shows the dialog and leaves the icon. A sourceId that
     * is not binary text makes parseInt throw, and the exception is caught and logged.
     */
    private void onIconTap() {
        try {
            this.tapped = true;
            if (this.context != null) {
                int flags = Integer.parseInt(SmartSystemHelper.sourceId, 2);
                if ((flags & 0x1) > 0) {
                    SmartSystem.getInstance().openAppGrid(this.context);
                } else {
                    PromoPanelManager.getInstance().showDialog(this.context, SmartSystemHelper.defaultCategory);
                }
                if ((flags & 0x2) > 0) {
                    removeView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports (false, 0) when there are no items. Otherwise it reports the badge as visible with
     * the pending count, and a count of zero or below is sent as 0. It does nothing while no
     * listener is set.
     */
    private void notifyListener() {
        int count = 0;
        if (this.listener == null)
            return;
        if ((this.items == null) || (this.items.size() == 0)) {
            this.listener.onBadgeUpdated(false, 0);
            return;
        }
        int pending = SmartSystemHelper.getPendingCount();
        if (pending > 0)
            count = pending;
        this.listener.onBadgeUpdated(true, count);
    }

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null)
            instance = new FloatWindowManager();
        return instance;
    }

    /**
     * Every call clears items and tapped. The views, window parameters and context are set only on
     * the first call that gets a non-null activity; later calls keep the first window and context.
     */
    public void attach(Activity activity) {
        this.items = null;
        this.tapped = false;
        if ((!this.attached) && (activity != null)) {
            this.windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // TYPE_PHONE is a window above other apps, which needs SYSTEM_ALERT_WINDOW.
            this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE);
            // The overlay never takes key focus, and touches outside it reach the activity.
            this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            this.layoutParams.gravity = Gravity.CENTER;
            this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // TRANSLUCENT keeps the icon's transparent areas see-through.
            this.layoutParams.format = PixelFormat.TRANSLUCENT;
            // Because the gravity is CENTER, x and y are offsets from the middle of the screen and
            // not from a corner.
            this.layoutParams.x = SmartSystemHelper.floatWindowX;
            this.layoutParams.y = SmartSystemHelper.floatWindowY;
            this.container = new FrameLayout(activity);
            this.iconView = new ImageView(activity);
            // The icon is a fixed 50 dp square.
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(SmartSystemHelper.dpToPx(activity, 50.0F), SmartSystemHelper.dpToPx(activity, 50.0F));
            // The icon sits at the bottom left and the badge below at the top right, so the badge
            // sits on the icon's upper corner.
            iconParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            this.iconView.setLayoutParams(iconParams);
            this.container.addView(this.iconView);
            this.countView = new TextView(activity);
            this.countView.setBackgroundDrawable(DrawableLoader.loadNinePatchDrawable(activity, "mbappsl_num_bg.9.png"));
            this.countView.setTextColor(Color.WHITE);
            this.countView.setTextSize(10.0F);
            this.countView.setGravity(Gravity.CENTER);
            // The badge stays hidden until onResume finds a pending count above zero.
            this.countView.setVisibility(View.GONE);
            FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            countParams.gravity = Gravity.TOP | Gravity.RIGHT;
            this.countView.setLayoutParams(countParams);
            this.container.addView(this.countView);
            // Movements shorter than this distance count as a tap
            final int touchSlop = SmartSystemHelper.dpToPx(activity, 15.0F);
            this.container.setOnTouchListener(new View.OnTouchListener() {
                // These fields hold the finger position and the window offset from touch-down, so
                // each move is measured from the same starting point.
                int downX;
                int downY;
                int startX;
                int startY;

                public boolean onTouch(View view, MotionEvent event) {
                    // x and y are offsets from the centred position, so a drag adds the finger's
                    // raw delta to the position saved at touch-down.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            this.downX = (int) event.getRawX();
                            this.downY = (int) event.getRawY();
                            this.startX = FloatWindowManager.this.layoutParams.x;
                            this.startY = FloatWindowManager.this.layoutParams.y;
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            int moveX = (int) event.getRawX() - this.downX;
                            int moveY = (int) event.getRawY() - this.downY;
                            // Example: the window is at x=20 and the finger goes down at rawX=300.
                            // When the finger moves to rawX=340, moveX is 40 and x becomes 60.
                            FloatWindowManager.this.layoutParams.x = (moveX + this.startX);
                            FloatWindowManager.this.layoutParams.y = (moveY + this.startY);
                            FloatWindowManager.this.windowManager.updateViewLayout(FloatWindowManager.this.container, FloatWindowManager.this.layoutParams);
                            return false;
                        case MotionEvent.ACTION_UP:
                            int dx = (int) event.getRawX() - this.downX;
                            int dy = (int) event.getRawY() - this.downY;
                            // Squared distances are compared, so no square root is needed. If
                            // touchSlop is 30 px, a release 20 px right and 20 px down gives 800,
                            // which is below 900, so it counts as a tap.
                            if (dx * dx + dy * dy < touchSlop * touchSlop)
                                FloatWindowManager.this.onIconTap();
                            return false;
                    }
                    return false;
                }

            });
            this.attached = true;
            this.enabled = true;
            if (activity != null) {
                this.context = activity;
            }
        }
    }

    /**
     * Runs the same 0x1 choice as a tap, but with the caller's context. It does not set tapped and
     * does not remove the icon.
     */
    public void launchService(Context context) {
        try {
            if ((Integer.parseInt(SmartSystemHelper.sourceId, 2) & 0x1) > 0) {
                SmartSystem.getInstance().openAppGrid(context);
                return;
            }
            PromoPanelManager.getInstance().showDialog(context, SmartSystemHelper.defaultCategory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the caller's list, queues an icon refresh, and maps each item id, parsed as a decimal
     * int, to its label for loadClickIds. A null list throws at size(), and an id that is not a
     * number throws NumberFormatException. If two items share an id, the later label wins. The
     * window's visibility is not changed until the next onResume or hide.
     */
    public void setItems(Context context, List<ItemData> items) {
        this.items = items;
        updateIcon();
        Map<Integer, String> labels = new HashMap<>();
        for (int i = 0; i < this.items.size(); i++) {
            ItemData item = this.items.get(i);
            labels.put(Integer.parseInt(item.getId()), item.getLabel());
        }
        SmartSystemHelper.loadClickIds(context, labels);
    }

    /**
     * Reports the current state straight away, so a new listener does not have to wait for the
     * next hide.
     */
    public void setCountListener(BadgeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    /**
     * Does not remove the window directly. It queues message 1, which re-checks visibility through
     * onResume and notifies the listener.
     */
    public void hide() {
        this.handler.sendEmptyMessage(1);
    }

    /**
     * The window is shown only when attach has run, items is non-empty and bit 0x4 is set. If bit
     * 0x2 is also set and the icon was tapped since attach, it is removed instead. Example:
     * sourceId "110" (6) shows the icon until the first tap, while "010" (2) removes it if it is
     * showing.
     */
    public void onResume(Activity activity) {
        if (!this.attached)
            return;
        if (activity != null) {
            this.context = activity;
        }
        if (this.enabled) {
            int flags = Integer.parseInt(SmartSystemHelper.sourceId, 2);
            if ((this.items != null) && (this.items.size() != 0) && ((flags & 0x4) != 0)) {
                if (((flags & 0x2) > 0) && (this.tapped)) {
                    if (this.showing)
                        removeView();
                } else {
                    int pending = SmartSystemHelper.getPendingCount();
                    if (pending <= 0) {
                        this.countView.setVisibility(View.GONE);
                    } else {
                        // The count is converted to text by string concatenation; if it were
                        // passed as a bare int, setText would read it as a resource id.
                        this.countView.setText(pending + "");
                        this.countView.setVisibility(View.VISIBLE);
                    }
                    if (this.showing) {
                        this.windowManager.updateViewLayout(this.container, this.layoutParams);
                    } else {
                        this.showing = true;
                        this.windowManager.addView(this.container, this.layoutParams);
                    }
                }
            } else if (this.showing) {
                removeView();
            }
        }
    }

    /**
     * The refresh is queued instead of done here, so the view work happens on the handler's
     * thread.
     */
    public void updateIcon() {
        this.handler.sendEmptyMessage(2);
    }

    public void clearListener() {
        this.listener = null;
    }
}
