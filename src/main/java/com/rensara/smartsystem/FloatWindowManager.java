package com.rensara.smartsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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
     * Created lazily by getInstance. There is one instance, so the overlay views and the state
     * flags are shared by every caller.
     */
    private static FloatWindowManager instance;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout container;
    private ImageView iconView;
    private TextView countView;
    private List<ItemData> items;
    private boolean tapped;
    private Handler handler;
    private boolean attached;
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
        // The default Handler constructor binds to the calling thread's Looper. The first
        // getInstance call should therefore come from the UI thread, where all view work posted
        // here then runs.
        this.handler = new Handler() {
            public void handleMessage(Message paramAnonymousMessage) {
                switch (paramAnonymousMessage.what) {
                    // Message 1 is sent by hide(). It re-runs onResume with a null activity, so
                    // the stored context is kept, then refreshes the badge listener.
                    case 1:
                        FloatWindowManager.this.onResume(null);
                        FloatWindowManager.this.notifyListener();
                        return;
                    // Message 2 is sent by updateIcon(). A null context means attach has not run
                    // and iconView does not exist yet. The icon falls back in order: the bitmap
                    // from PromoPanelManager, then the host app's mbappss_sprite resource, then
                    // the bundled mbappsl_sprite.png.
                    case 2:
                        if (FloatWindowManager.this.context == null)
                            return;
                        Bitmap localBitmap = PromoPanelManager.getInstance().loadBitmap(FloatWindowManager.this.context, SmartSystemHelper.spriteFileName);
                        if (localBitmap != null) {
                            FloatWindowManager.this.iconView.setImageBitmap(localBitmap);
                            return;
                        }
                        int i1 = FloatWindowManager.this.getSpriteResId(FloatWindowManager.this.context);
                        if (i1 < 0) {
                            FloatWindowManager.this.iconView.setImageDrawable(DrawableLoader.loadDrawable(FloatWindowManager.this.context, "mbappsl_sprite.png"));
                            return;
                        }
                        FloatWindowManager.this.iconView.setImageResource(i1);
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
     * Looks up the host app's R.drawable.mbappss_sprite by reflection. Returns -1 if the class or
     * the field is missing.
     */
    private int getSpriteResId(Context paramContext) {
        int i1 = -1;
        try {
            Class localClass = Class.forName(paramContext.getPackageName() + ".R$drawable");
            int i2 = localClass.getField("mbappss_sprite").getInt(localClass);
            i1 = i2;
            return i1;
        } catch (Exception localException) {
        }
        return i1;
    }

    private void removeView() {
        // Cleared before removal, so even a failed removeView leaves showing false and the next
        // onResume calls addView again.
        this.showing = false;
        try {
            this.windowManager.removeView(this.container);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    private void onIconTap() {
        try {
            this.tapped = true;
            if (this.context != null) {
                // sourceId is a binary string: "101" parses to 5, setting bits 0x1 and 0x4. Bit
                // 0x1 picks the app grid over the promo dialog, and bit 0x2 removes the icon after
                // a tap. A non-binary string throws and is swallowed below.
                int i1 = Integer.parseInt(SmartSystemHelper.sourceId, 2);
                if ((i1 & 0x1) > 0) {
                    SmartSystem.getInstance().openAppGrid(this.context);
                } else {
                    PromoPanelManager.getInstance().showDialog(this.context, SmartSystemHelper.defaultCategory);
                }
                if ((i1 & 0x2) > 0) {
                    removeView();
                    return;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Missing or empty items hide the badge with a count of 0. Otherwise the badge is visible and
     * a negative pending count shows as 0.
     */
    private void notifyListener() {
        int i1 = 0;
        if (this.listener == null)
            return;
        if ((this.items == null) || (this.items.size() == 0)) {
            this.listener.onBadgeUpdated(false, 0);
            return;
        }
        int i2 = SmartSystemHelper.getPendingCount();
        if (i2 > 0)
            i1 = i2;
        this.listener.onBadgeUpdated(true, i1);
    }

    public static synchronized FloatWindowManager getInstance() {
        FloatWindowManager localFloatWindowManager;
        if (instance == null)
            instance = new FloatWindowManager();
        localFloatWindowManager = instance;
        return localFloatWindowManager;
    }

    /**
     * Resets items and tapped on every call. Only the first call with a non-null activity builds
     * the window, and later calls keep that activity's views.
     */
    public void attach(Activity paramActivity) {
        this.items = null;
        this.tapped = false;
        if ((!this.attached) && (paramActivity != null)) {
            this.windowManager = (WindowManager) paramActivity.getApplication().getSystemService("window");
            // 2002 is TYPE_PHONE, a window above other apps, which needs SYSTEM_ALERT_WINDOW.
            this.layoutParams = new WindowManager.LayoutParams(2002);
            // 40 is FLAG_NOT_FOCUSABLE (8) plus FLAG_NOT_TOUCH_MODAL (32). The overlay never takes
            // key focus, and touches outside it reach the activity.
            this.layoutParams.flags = 40;
            this.layoutParams.gravity = 17;
            this.layoutParams.width = -2;
            this.layoutParams.height = -2;
            // -3 is PixelFormat.TRANSLUCENT, which keeps the icon's transparent areas see-through.
            this.layoutParams.format = -3;
            this.layoutParams.x = SmartSystemHelper.floatWindowX;
            this.layoutParams.y = SmartSystemHelper.floatWindowY;
            this.container = new FrameLayout(paramActivity);
            this.iconView = new ImageView(paramActivity);
            FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(SmartSystemHelper.dpToPx(paramActivity, 50.0F), SmartSystemHelper.dpToPx(paramActivity, 50.0F));
            // 83 is BOTTOM|LEFT for the icon. The badge below uses 53, TOP|RIGHT, so it sits on
            // the icon's upper corner.
            localLayoutParams.gravity = 83;
            this.iconView.setLayoutParams(localLayoutParams);
            this.container.addView(this.iconView);
            this.countView = new TextView(paramActivity);
            this.countView.setBackgroundDrawable(DrawableLoader.loadNinePatchDrawable(paramActivity, "mbappsl_num_bg.9.png"));
            this.countView.setTextColor(-1);
            this.countView.setTextSize(10.0F);
            this.countView.setGravity(17);
            this.countView.setVisibility(View.GONE);
            FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams(-2, -2);
            localLayoutParams2.gravity = 53;
            this.countView.setLayoutParams(localLayoutParams2);
            this.container.addView(this.countView);
            // Movements shorter than this distance count as a tap
            final int touchSlop = SmartSystemHelper.dpToPx(paramActivity, 15.0F);
            this.container.setOnTouchListener(new View.OnTouchListener() {
                int downX;
                int downY;
                int startX;
                int startY;

                public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
                    // Action codes are 0 down, 2 move and 1 up. x and y are offsets from the
                    // centred position, so a drag adds the finger's raw delta to the position
                    // saved at touch-down.
                    switch (paramAnonymousMotionEvent.getAction()) {
                        case 0:
                            this.downX = (int) paramAnonymousMotionEvent.getRawX();
                            this.downY = (int) paramAnonymousMotionEvent.getRawY();
                            this.startX = FloatWindowManager.this.layoutParams.x;
                            this.startY = FloatWindowManager.this.layoutParams.y;
                            return false;
                        case 2:
                            int moveX = (int) paramAnonymousMotionEvent.getRawX() - this.downX;
                            int moveY = (int) paramAnonymousMotionEvent.getRawY() - this.downY;
                            FloatWindowManager.this.layoutParams.x = (moveX + this.startX);
                            FloatWindowManager.this.layoutParams.y = (moveY + this.startY);
                            FloatWindowManager.this.windowManager.updateViewLayout(FloatWindowManager.this.container, FloatWindowManager.this.layoutParams);
                            return false;
                        case 1:
                            int dx = (int) paramAnonymousMotionEvent.getRawX() - this.downX;
                            int dy = (int) paramAnonymousMotionEvent.getRawY() - this.downY;
                            // Comparing squares avoids a square root. With 15dp = 30px, a release
                            // 20px right and 20px down gives 800 < 900, so it counts as a tap.
                            if (dx * dx + dy * dy < touchSlop * touchSlop)
                                FloatWindowManager.this.onIconTap();
                            return false;
                    }
                    return false;
                }

            });
            this.attached = true;
            this.enabled = true;
            if (paramActivity != null) {
                this.context = null;
                this.context = paramActivity;
            }
        }
    }

    public void launchService(Context paramContext) {
        try {
            if ((Integer.parseInt(SmartSystemHelper.sourceId, 2) & 0x1) > 0) {
                SmartSystem.getInstance().openAppGrid(paramContext);
                return;
            }
            PromoPanelManager.getInstance().showDialog(paramContext, SmartSystemHelper.defaultCategory);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * The list is stored before ids are parsed, so a non-numeric id throws with the list already
     * replaced. A null list throws at size(), and duplicate ids keep the last label.
     */
    public void setItems(Context paramContext, List<ItemData> paramList) {
        this.items = paramList;
        updateIcon();
        Map<Integer, String> localHashMap = new HashMap<>();
        for (int i1 = 0; i1 < this.items.size(); i1++) {
            ItemData localItemData = (ItemData) this.items.get(i1);
            localHashMap.put(Integer.valueOf(Integer.parseInt(localItemData.getId())), localItemData.getLabel());
        }
        SmartSystemHelper.loadClickIds(paramContext, localHashMap);
    }

    /**
     * Fires at once so the new listener gets the current state.
     */
    public void setCountListener(BadgeListener paramBadgeListener) {
        this.listener = paramBadgeListener;
        notifyListener();
    }

    public void hide() {
        this.handler.sendEmptyMessage(1);
    }

    /**
     * Does nothing before attach. The overlay shows only when items are non-empty and sourceId has
     * bit 0x4. With bit 0x2, a tapped icon stays removed until attach resets tapped. The showing
     * flag keeps addView from running twice for the same container.
     */
    public void onResume(Activity paramActivity) {
        if (!this.attached)
            return;
        if (paramActivity != null) {
            this.context = null;
            this.context = paramActivity;
        }
        if (this.enabled) {
            int i2 = Integer.parseInt(SmartSystemHelper.sourceId, 2);
            if ((this.items != null) && (this.items.size() != 0) && ((i2 & 0x4) != 0)) {
                if (((i2 & 0x2) > 0) && (this.tapped)) {
                    if (this.showing)
                        removeView();
                } else {
                    int i1 = SmartSystemHelper.getPendingCount();
                    if (i1 <= 0) {
                        this.countView.setVisibility(View.GONE);
                    } else {
                        this.countView.setText(i1 + "");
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

    public void updateIcon() {
        this.handler.sendEmptyMessage(2);
    }

    public void clearListener() {
        this.listener = null;
    }
}
