/*
 * A title bar for the video player's control layer that shows the title, back buttons, a clock and
 * battery level, and hosts two overlays: a DLNA device picker and a "more" panel of buttons built
 * from JSON. The player's ControlWrapper arrives through attach and is used by the click handlers,
 * updateButtons and the overlay methods, so attach must run before the bar is shown, clicked or
 * told about a state change. The wrapper drives the bar through onVisibilityChanged,
 * onPlayerStateChanged and onLockStateChanged, which lead to updateButtons. updateButtons picks
 * button visibility from the fullscreen state, the showBack flag and the JSON given to
 * showShotDlna. Back presses and more-panel clicks go to the OnActionListener as JSON, skip and
 * close go to OnSkipListener, and a chosen DLNA device goes to DlnaListener.
 */
package com.gardavex.oxeplayer.view.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.adapter.DlnaAdapter;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.gardavex.oxeplayer.util.AnimationUtil;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;
import com.gardavex.oxeplayer.widget.LineGridView;
import com.gardavex.oxeplayer.widget.MarqueeTextView;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.PlayerUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器标题栏
 */
public class TitleView extends FrameLayout implements IControlComponent {

    /**
     * Picks between the two fullscreen layouts in onPlayerStateChanged: when false the top
     * container is made 400 px tall with 40 px title margins on each side, when true its height is
     * left alone and the margins become 60 px left and 100 px right.
     */
    protected boolean forceDeviceOrientation;
    /**
     * Guards the battery receiver so it is registered once on attach and unregistered once on
     * detach; unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean mIsRegister;
    private BatteryReceiver mBatteryReceiver;
    private RelativeLayout mTitleTopContainer;
    private LinearLayout mTitleContainer;
    private MarqueeTextView mTitle;
    private ImageView back;
    private ImageView tv_back;
    private ImageView moreBtn;
    private ImageView dlan;
    /**
     * Null until attach is called; the click handlers, updateButtons and the DLNA show and hide
     * methods use it without a null check.
     */
    private ControlWrapper mControlWrapper;
    private TextView mSysTime;
    private RelativeLayout batteryLayout;
    private ImageView mClose;
    private ImageView mSkip;
    /**
     * While true, onVisibilityChanged ignores every show and hide request, so the title row stays
     * as enterTinyWindow left it.
     */
    private boolean mIsTinyScreen = false;
    private OnSkipListener skipListener;
    private LoopListener loopListener;
    /**
     * Read by updateButtons outside fullscreen to decide whether tv_back and dlnaBack are shown.
     */
    private boolean showBack = false;
    private FrameLayout mMoreLayout;
    private RelativeLayout dlnaLayout;
    private ImageView dlnaBack;
    private LineGridView dlnaGridView;
    private RelativeLayout dlnaSearchLayout;
    private TextView dlnaLoadingInfo;
    private Button dlnaNot;
    private ProgressBar dlnaLoading;
    private DlnaAdapter mDlnaAdapter;
    private DlnaListener mDlnaListener;
    private OnActionListener listener;
    /**
     * Null until showShotDlna is called; while either is null or empty, updateButtons leaves the
     * matching button (dlan or moreBtn) at whatever visibility it already has.
     */
    private JSONObject showDlna, showMore;

    /**
     * Inflates the bar and wires each control; the DLNA overlay is set up first by initDlnaView,
     * the battery receiver is only created here and is registered later in onAttachedToWindow.
     */
    public TitleView(Context context) {
        super(context);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        batteryLayout = findViewById(R.id.rl_battery);
        // The top container starts GONE because onVisibilityChanged only shows it, refreshes the
        // clock and runs updateButtons when it finds it GONE.
        mTitleTopContainer.setVisibility(GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = com.ox.player.exo.player.PlayerUtils.scanForActivity(getContext());
                // In fullscreen, back leaves fullscreen: the activity is forced to portrait and
                // then stopFullScreen runs. Outside fullscreen, or when no Activity is found in
                // the context chain, the press is instead reported to the action listener as a
                // JSON object with code 0.
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", "返回按钮点击事件");
                        jsonObject.put("code", 0);
                        if (listener != null) {
                            listener.onClick(jsonObject);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back, tv_back never touches the orientation; it only reports the same
                // code 0 event, leaving the host to decide what back means.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mClose = findViewById(R.id.btn_close);
        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and skip are forwarded only when an OnSkipListener is set; the buttons
                // themselves are shown only by enterTinyWindow.
                if (skipListener != null) {
                    skipListener.onCloseClick();
                }
            }
        });
        mSkip = findViewById(R.id.btn_skip);
        mSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipListener != null) {
                    skipListener.onSkipClick();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        mSysTime = findViewById(R.id.sys_time);
        ImageView batteryLevel = findViewById(R.id.iv_battery);
        // The receiver keeps the battery ImageView and gets broadcasts only while this view is
        // attached to a window.
        mBatteryReceiver = new BatteryReceiver(batteryLevel);
    }

    public void setOnSkipListener(OnSkipListener listener) {
        skipListener = listener;
    }

    private void initMoreView() {
        mMoreLayout = findViewById(R.id.layout_more);
    }

    /**
     * Wires the DLNA overlay: its back button, the retry button, a tap on the overlay itself that
     * closes it, and the device grid fed by DlnaAdapter.
     */
    private void initDlnaView() {
        dlnaLayout = findViewById(R.id.dlna_layout);
        dlnaBack = findViewById(R.id.dlna_back);
        dlnaBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = com.ox.player.exo.player.PlayerUtils.scanForActivity(getContext());
                // Same rule as the title bar's back button: leave fullscreen when in it, otherwise
                // report a code 0 event to the action listener.
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", "返回按钮点击事件");
                        jsonObject.put("code", 0);
                        if (listener != null) {
                            listener.onClick(jsonObject);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        dlnaGridView = findViewById(R.id.dlna_gridView);
        dlnaSearchLayout = findViewById(R.id.dnla_search_layout);
        dlnaLoadingInfo = findViewById(R.id.dlna_loading_info);
        dlnaNot = findViewById(R.id.dlna_not_find);
        dlnaLoading = findViewById(R.id.dlna_loading);
        // The not-found button runs discovery again, installing a fresh device listener and
        // starting a new search.
        dlnaNot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });
        // A tap on the overlay that no child handles closes it through hideDlnaMenu, which also
        // resumes playback.
        dlnaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        mDlnaAdapter = new DlnaAdapter(getContext());
        mDlnaAdapter.setOnDlnaListener(new DlnaAdapter.onDlnaListener() {
            @Override
            public void onClick(Device device) {
                // Choosing a device keeps playback paused and the controls hidden, then hands the
                // device to the DlnaListener if one is set.
                mControlWrapper.pause();
                mControlWrapper.hide();
                // Not hideDlnaMenu, which would resume local playback while casting
                dlnaLayout.setVisibility(GONE);
                if (mDlnaListener != null) {
                    mDlnaListener.onClick(device);
                }
            }
        });
        dlnaGridView.setAdapter(mDlnaAdapter);
    }

    /**
     * The wiring here repeats the one-argument constructor line for line, so a change to one
     * constructor needs the same change in the other two.
     */
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        batteryLayout = findViewById(R.id.rl_battery);
        mTitleTopContainer.setVisibility(GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = com.ox.player.exo.player.PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", "返回按钮点击事件");
                        jsonObject.put("code", 0);
                        if (listener != null) {
                            listener.onClick(jsonObject);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mClose = findViewById(R.id.btn_close);
        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipListener != null) {
                    skipListener.onCloseClick();
                }
            }
        });
        mSkip = findViewById(R.id.btn_skip);
        mSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipListener != null) {
                    skipListener.onSkipClick();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        mSysTime = findViewById(R.id.sys_time);
        ImageView batteryLevel = findViewById(R.id.iv_battery);
        mBatteryReceiver = new BatteryReceiver(batteryLevel);
    }

    /**
     * Same wiring as the other two constructors; keep all three in step when changing it.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        batteryLayout = findViewById(R.id.rl_battery);
        mTitleTopContainer.setVisibility(GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = com.ox.player.exo.player.PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", "返回按钮点击事件");
                        jsonObject.put("code", 0);
                        if (listener != null) {
                            listener.onClick(jsonObject);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mClose = findViewById(R.id.btn_close);
        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipListener != null) {
                    skipListener.onCloseClick();
                }
            }
        });
        mSkip = findViewById(R.id.btn_skip);
        mSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipListener != null) {
                    skipListener.onSkipClick();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        mSysTime = findViewById(R.id.sys_time);
        ImageView batteryLevel = findViewById(R.id.iv_battery);
        mBatteryReceiver = new BatteryReceiver(batteryLevel);
    }

    /**
     * Both objects are expected to hold boolean "full" and "small" keys. updateButtons reads them
     * whenever the bar is shown or the player state changes.
     */
    public void showShotDlna(JSONObject dlna, JSONObject more) {
        this.showDlna = dlna;
        this.showMore = more;
    }

    /**
     * Undoes showDlnaView: calls start without checking the earlier state, so playback resumes
     * even if it was paused before the overlay opened, then shows the controls and hides the
     * overlay.
     */
    public void hideDlnaMenu() {
        mControlWrapper.start();
        mControlWrapper.show();
        dlnaLayout.setVisibility(GONE);
    }

    /**
     * Pauses and hides the controls, raises this view and then the overlay above their siblings so
     * the grid receives touches, and starts a new search whose listener switches between the grid
     * and the search panel.
     */
    public void showDlnaView() {
        mControlWrapper.pause();
        mControlWrapper.hide();
        dlnaLayout.setVisibility(VISIBLE);
        this.bringToFront();
        dlnaLayout.bringToFront();
        startDiscovery();
    }

    /**
     * Passing false only records the flag. tv_back stays visible until updateButtons next applies it.
     */
    public void showBack(boolean show) {
        showBack = show;
        if (show) {
            tv_back.setVisibility(VISIBLE);
        }
    }

    /**
     * Installs a device listener on the OxDlnaManager singleton and then starts a search; the
     * listener's two callbacks set which of the grid, spinner, loading text and retry button are
     * visible.
     */
    private void startDiscovery() {
        OxDlnaManager.getInstance().setDeviceChangeListener(new OxDlnaManager.DeviceChangeListener() {
            @Override
            public void onStarted() {
                // When a search begins the grid is hidden and the search panel shows the spinner
                // and loading text, with the retry button hidden.
                dlnaGridView.setVisibility(INVISIBLE);
                dlnaSearchLayout.setVisibility(VISIBLE);
                dlnaNot.setVisibility(INVISIBLE);
                dlnaLoading.setVisibility(VISIBLE);
                dlnaLoadingInfo.setVisibility(VISIBLE);
            }

            @Override
            public void onFinished() {
                OxDlnaManager manager = OxDlnaManager.getInstance();
                List<Device> list = manager.getmMultiData();
                // With one or more devices the adapter gets the list and the grid replaces the
                // search panel; with none, the panel stays and swaps its spinner and text for the
                // retry button.
                if (list.size() > 0) {
                    mDlnaAdapter.setDevices(list);
                    mDlnaAdapter.notifyDataSetChanged();
                    dlnaGridView.setVisibility(VISIBLE);
                    dlnaSearchLayout.setVisibility(INVISIBLE);
                } else {
                    dlnaGridView.setVisibility(INVISIBLE);
                    dlnaSearchLayout.setVisibility(VISIBLE);
                    dlnaNot.setVisibility(VISIBLE);
                    dlnaLoading.setVisibility(INVISIBLE);
                    dlnaLoadingInfo.setVisibility(INVISIBLE);
                }
            }
        });
        OxDlnaManager.getInstance().startSearch(null);
    }

    public void hideMoreMenu() {
        // Uses INVISIBLE, which showMoreMenu reverses; the check turns a repeat call into a no-op.
        if (mMoreLayout.getVisibility() == View.VISIBLE) {
            mMoreLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void showMoreMenu() {
        // Shows the panel of buttons built by addComponent and raises it above the other children
        // of this view so its buttons get touches.
        mMoreLayout.setVisibility(View.VISIBLE);
        mMoreLayout.bringToFront();
    }

    public void setListener(DlnaListener listener) {
        mDlnaListener = listener;
    }

    public void setLoopListener(LoopListener listener) {
        loopListener = listener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters only when registered and clears the flag, so a later reattach registers
        // again.
        if (mIsRegister) {
            getContext().unregisterReceiver(mBatteryReceiver);
            mIsRegister = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mIsRegister) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state at once and the icon is set without waiting for a change.
            getContext().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mIsRegister = true;
        }
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        // Stores the wrapper through which every playback, fullscreen and cutout call in this
        // class goes; it must be set before the bar is shown or clicked.
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Acts only when the top container's visibility actually changes, so repeated calls neither
     * restart the animation nor reset the clock. On show, the clock is refreshed and updateButtons
     * runs before the animation starts; in the tiny window the call is ignored.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (mIsTinyScreen) {
            return;
        }
        if (isVisible) {
            if (mTitleTopContainer.getVisibility() == GONE) {
                mSysTime.setText(PlayerUtils.getCurrentSystemTime());
                mTitleTopContainer.setVisibility(VISIBLE);
                updateButtons();
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        } else {
            if (mTitleTopContainer.getVisibility() == VISIBLE) {
                mTitleTopContainer.setVisibility(GONE);
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        }
    }

    public void setForceDeviceOrientation(boolean isForce) {
        this.forceDeviceOrientation = isForce;
    }

    /**
     * Fullscreen shows back and dlnaBack, hides tv_back and makes the title opaque; otherwise back
     * hides, tv_back and dlnaBack follow showBack, and the title becomes fully transparent while
     * keeping its space. Then dlan and moreBtn follow their JSON: for example full=true with
     * small=false shows the button only in fullscreen, and both false hide it in either mode.
     */
    private void updateButtons() {
        if (mControlWrapper.isFullScreen()) {
            back.setVisibility(View.VISIBLE);
            tv_back.setVisibility(View.GONE);
            dlnaBack.setVisibility(View.VISIBLE);
            mTitle.setAlpha(1.0f);
        } else {
            back.setVisibility(View.GONE);
            if (showBack) {
                dlnaBack.setVisibility(View.VISIBLE);
                tv_back.setVisibility(View.VISIBLE);
            } else {
                dlnaBack.setVisibility(View.GONE);
                tv_back.setVisibility(View.GONE);
            }
            mTitle.setAlpha(0.0f);
        }
        // Both keys must be present; if either is missing, getBoolean throws and the catch leaves
        // the button's visibility as it was. The same applies to showMore below.
        if (showDlna != null && showDlna.length() > 0) {
            try {
                boolean full = showDlna.getBoolean("full");
                boolean small = showDlna.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && full) || ((!mControlWrapper.isFullScreen() && small))) {
                    dlan.setVisibility(View.VISIBLE);
                } else {
                    dlan.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }
        if (showMore != null && showMore.length() > 0) {
            try {
                boolean full = showMore.getBoolean("full");
                boolean small = showMore.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && full) || ((!mControlWrapper.isFullScreen() && small))) {
                    moreBtn.setVisibility(View.VISIBLE);
                } else {
                    moreBtn.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {

    }

    /**
     * Lays the bar out for the new player state, then refreshes the buttons and the cutout
     * padding. Normal hides the battery and the top container, sets title margins of 100 px left
     * and 10 px right and turns marquee focus off. Fullscreen shows the battery and top container,
     * refreshes the clock and turns marquee focus on. Any other state skips the switch but still
     * runs updateButtons and the padding step.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            case ExoVideoView.PLAYER_NORMAL:
                batteryLayout.setVisibility(GONE);
                // rl is declared in this case and reused in the next one, which works because all
                // cases of a Java switch share one scope.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                rl.leftMargin = 100;
                rl.rightMargin = 10;
                mTitleContainer.setLayoutParams(rl);
                mTitleTopContainer.setVisibility(View.GONE);
                mTitle.setNeedFocus(false);
                break;
            case ExoVideoView.PLAYER_FULL_SCREEN:
                batteryLayout.setVisibility(VISIBLE);
                if (!forceDeviceOrientation) {
                    // The casts require the top container's parent to use FrameLayout.LayoutParams
                    // and the title container's parent to use RelativeLayout.LayoutParams; a
                    // different parent type in the layout makes them throw.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTitleTopContainer.getLayoutParams();
                    layoutParams.height = 400;
                    mTitleTopContainer.setLayoutParams(layoutParams);
                    rl = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                    rl.leftMargin = 40;
                    rl.rightMargin = 40;
                    mTitleContainer.setLayoutParams(rl);
                } else {
                    rl = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                    rl.leftMargin = 60;
                    rl.rightMargin = 100;
                    mTitleContainer.setLayoutParams(rl);
                }
                mTitleTopContainer.setVisibility(View.VISIBLE);
                mTitle.setNeedFocus(true);
                mSysTime.setText(PlayerUtils.getCurrentSystemTime());
                break;
        }
        updateButtons();
        // With a display cutout, the title container gets padding of cutoutHeight on the left for
        // landscape and on the right for reverse landscape, and portrait clears it; for example a
        // cutout height of 80 in landscape gives padding (80, 0, 0, 0). Any other requested
        // orientation leaves the padding as it was.
        Activity activity = com.ox.player.exo.player.PlayerUtils.scanForActivity(getContext());
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mTitleContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mTitleContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mTitleContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    /**
     * Locking hides the title row and unlocking shows it, without animation. The clock is set
     * again after unlocking because onVisibilityChanged skips that refresh when the row was
     * already visible or the tiny window is active.
     */
    @Override
    public void onLockStateChanged(boolean isLocked) {
        onVisibilityChanged(!isLocked, null);
        if (!isLocked) {
            mSysTime.setText(PlayerUtils.getCurrentSystemTime());
        }
    }

    /**
     * Receives the JSON events from the back buttons and from the more-panel buttons built by
     * addComponent.
     */
    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public interface LoopListener {
        void onClick(boolean loop);
    }

    /**
     * Callbacks for the close and skip buttons, which only enterTinyWindow makes visible.
     */
    public interface OnSkipListener {
        void onSkipClick();

        void onCloseClick();
    }

    /**
     * Receives the device picked in the DLNA grid; by then playback is paused and the overlay is
     * hidden.
     */
    public interface DlnaListener {
        void onClick(Device device);
    }

    public void setLoopState(boolean isLoop) {

    }

    public void setScreenType(int screenType) {

    }

    /**
     * tv_back is hidden in the tiny window and shown again on exit regardless of showBack, until
     * updateButtons next runs.
     */
    public void enterTinyWindow() {
        mIsTinyScreen = true;
        mTitleContainer.setVisibility(GONE);
        mClose.setVisibility(VISIBLE);
        mSkip.setVisibility(VISIBLE);
        tv_back.setVisibility(GONE);
    }

    /**
     * Clears the tiny flag so onVisibilityChanged works again, restores the title container and
     * hides close and skip.
     */
    public void exitTinyWindow() {
        mIsTinyScreen = false;
        mTitleContainer.setVisibility(VISIBLE);
        mClose.setVisibility(GONE);
        mSkip.setVisibility(GONE);
        tv_back.setVisibility(VISIBLE);
    }

    /**
     * Only entries whose type is "more" go to addComponent and the rest are ignored. A
     * JSONException from any entry ends the loop, so entries after it are not applied.
     */
    public void setStyles(JSONArray styles) {
        if (styles == null)
            return;
        try {
            for (int i = 0; i < styles.length(); i++) {
                JSONObject jsonObject = styles.getJSONObject(i);
                if (jsonObject.optString("type", "").equals("more")) {
                    addComponent(jsonObject);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Adds, replaces or removes one button in the more panel, keyed by its integer code, which
     * also becomes the view's tag. With autoHidden true (the default) an existing button with that
     * code is removed first; with hidden true (also the default) nothing more happens, so a JSON
     * holding only a code removes that button. For example
     * {"code":3,"hidden":false,"x":10,"w":40,"h":40} adds a 40 by 40 dp button 10 dp from the
     * left, and sending it again replaces it.
     */
    public void addComponent(JSONObject jsonObject) throws JSONException {
        int code = jsonObject.optInt("code", 0);
        Boolean hidden = jsonObject.optBoolean("hidden", true);
        int anim = jsonObject.optInt("animation", 0);
        Boolean autoHide = jsonObject.optBoolean("autoHidden", true);

        if (autoHide) {
            // findViewWithTag compares tags with equals, so the boxed Integer here matches the tag
            // set by setTag(code) below.
            View child = mMoreLayout.findViewWithTag(code);
            if (child != null) {
                // Codes 1 and 2 set a slide out to the left or to the right, 3 and 4 set
                // AnimationUtil's moveToViewTop or moveToViewBottom; any other code sets neither
                // GONE nor an animation. The child is removed right after in every case.
                if (hidden) {
                    if (anim == 0) {
                        child.setVisibility(View.GONE);
                    } else if (anim == 1) {
                        child.setVisibility(View.GONE);
                        child.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                    } else if (anim == 2) {
                        child.setVisibility(View.GONE);
                        child.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                    } else if (anim == 3) {
                        child.setVisibility(View.GONE);
                        child.setAnimation(AnimationUtil.moveToViewTop());
                    } else if (anim == 4) {
                        child.setVisibility(View.GONE);
                        child.setAnimation(AnimationUtil.moveToViewBottom());
                    }
                }
                mMoreLayout.removeView(child);
            }
        }

        if (!hidden) {
            // x, y, w, h and radius are given in dp and converted to pixels, while border is
            // passed on as given. A missing w or h defaults to 0, which gives a zero-size button.
            int x = UZUtility.dipToPix(getContext(), jsonObject.optInt("x", 0));
            int y = UZUtility.dipToPix(getContext(), jsonObject.optInt("y", 0));
            int w = UZUtility.dipToPix(getContext(), jsonObject.optInt("w", 0));
            int h = UZUtility.dipToPix(getContext(), jsonObject.optInt("h", 0));
            String alpha = jsonObject.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(getContext(), jsonObject.optInt("radius", 0));
            int border = jsonObject.optInt("border", 0);
            String borderColor = jsonObject.optString("borderColor", "#01000000");
            String backgroundColor = jsonObject.optString("backgroundColor", "#01000000");
            final JSONObject data = jsonObject.optJSONObject("data");

            // Colors that do not start with "#" fall back to the default; those that do are passed
            // to Color.parseColor as they are.
            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray pics = jsonObject.optJSONArray("pics");
            JSONArray texts = jsonObject.optJSONArray("texts");

            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(pics);
            button.setTextView(texts);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setBackgrundColor(backgroundColor, Float.parseFloat(alpha), code);
            button.setRadius(radius);
            button.setStrokeWidth(border);
            button.setStrokeColor(Color.parseColor(borderColor));
            // LayoutParams here is FrameLayout.LayoutParams, inherited through this class; the
            // button is placed from the top-left corner by its left and top margins.
            LayoutParams fl = new LayoutParams(w, h);
            fl.leftMargin = x;
            fl.topMargin = y;
            button.setTag(code);
            // The button is added INVISIBLE and only made visible after addView by one of the
            // animation codes 0 to 4, so any other code leaves it invisible.
            button.setVisibility(INVISIBLE);
            // Each click event from the button gets the component's data object attached, or an
            // empty object when none was given, before it reaches the action listener.
            button.setOnActionListener(new ImageTextButton.OnActionListener() {
                @Override
                public void onClick(JSONObject jsonObject) {
                    if (listener != null) {
                        try {
                            jsonObject.put("data", data == null ? new JSONObject() : data);
                            listener.onClick(jsonObject);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            mMoreLayout.addView(button, fl);

            // Code 0 shows the button with no animation; 1 slides it in from the right and 2 from
            // the left; 3 enters with moveToViewBottom and 4 with moveToViewTop, the opposite
            // pairing to the exit animations above.
            if (anim == 0) {
                button.setVisibility(View.VISIBLE);
            } else if (anim == 1) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
            } else if (anim == 2) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
            } else if (anim == 3) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewBottom());
            } else if (anim == 4) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }

    /**
     * Turns each battery broadcast into a percentage and sets it as the level of the battery
     * icon's drawable.
     */
    private static class BatteryReceiver extends BroadcastReceiver {

        private final ImageView batteryView;

        public BatteryReceiver(ImageView view) {
            batteryView = view;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras is ignored and the icon keeps its previous level.
            if (extras == null) return;
            int level = extras.getInt(BatteryManager.EXTRA_LEVEL);//获得当前电量
            int scale = extras.getInt(BatteryManager.EXTRA_SCALE);//获得手机总电量
            // Multiplying before dividing keeps integer precision: level 37 on scale 50 gives 37 *
            // 100 / 50 = 74, whereas 37 / 50 first would truncate to 0.
            level = level * 100 / scale;
            batteryView.getDrawable().setLevel(level);
        }
    }

}
