/*
 * Implements the player's bottom control bar on top of VodControlView, whose layout comes from
 * getLayoutId. The constructors look up child views and attach handlers. User actions become
 * either typed callbacks (seek sliders, danmaku toggle, next episode) or JSONObject events with a
 * numeric "code" that all go to the single OnActionListener. Playback and screen-mode changes
 * arrive through onPlayStateChanged, onPlayerStateChanged and onVisibilityChanged, which swap
 * between the small and full layout pairs and keep the play button's selected state current.
 * setData supplies the episode list that the next button walks, and setStyles builds configurable
 * ImageTextButtons, keyed by their code tag, into the overlay containers and the select and speed
 * panels.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.edit.FloatingInputBoxDialog;
import com.gardavex.oxeplayer.edit.callback.DefaultEditorCallback;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.util.AnimationUtil;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;
import com.gardavex.oxeplayer.widget.PopupMenuView;
import com.ox.player.exo.OnActionListener;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.VideoInfoModel;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.ox.widget.SmartImageView;
import com.ox.widget.VodSeekBar;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field initializers below call findViewById. Java runs them after the superclass constructor
 * returns, so that constructor must already have put these views in the hierarchy. Otherwise the
 * constructors' first setOnClickListener call on dm_btn would fail with a null reference.
 */
public class BottomView extends VodControlView {

    /**
     * Second full-screen toggle, inside the bottom controller. onPlayerStateChanged marks it
     * selected in full screen, which makes setFullStyle's selector show the smallIcon image there.
     */
    private SmartImageView mFullScreen1;

    /**
     * Play/pause toggle in the bottom controller. onPlayStateChanged keeps its selected state
     * equal to "playing", and setPlayStyle's selector uses that state to pick the image.
     */
    private SmartImageView mPlayButton1;

    /**
     * Advances through dataSources by one item per tap. setData hides it when the list has one
     * item or fewer.
     */
    private SmartImageView mNext;

    /**
     * Opens the definition popup. Its text is replaced with the chosen label when a valid item is
     * picked.
     */
    private TextView mDefinitionBtn;

    private TextView mSelectBtn;

    private TextView mSpeedBtn;

    /**
     * Membership overlay. While it is visible (not GONE), taps on mPlayButton1 are ignored;
     * showVipView and hideVipView switch it.
     */
    private RelativeLayout vip;

    private Button vipLogin;

    /**
     * Receives every JSON event sent by this view: vip login (code 4), submitted input (code 10),
     * next episode (code 18), definition choice (code 27), and whatever custom ImageTextButtons
     * emit. Each sender checks it for null at send time.
     */
    private OnActionListener listener;

    private ScrollView scroll_select;

    private FrameLayout mSelectLayout;

    private FrameLayout mSpeedLayout;

    private Button bt_input;

    /**
     * Percentage sliders reported through onSeekListener as type 1 (sb_tmd) and type 2 (sb_tmq),
     * once per release.
     */
    private VodSeekBar sb_tmd,sb_tmq;

    /**
     * Five-tick bars reported through onSeekListener as type 3 (font) and type 4 (speed). Ticks 1
     * to 5 each have their own label text.
     */
    private TickSeekBar tsb_tm_font,tsb_tm_speed;

    private TextView tv_tmd,tv_tmq,tv_tm_font,tv_tm_speed;

    /**
     * Single receiver for all four slider settings. The first argument tells them apart (1 and 2
     * for the percentage bars, 3 and 4 for the tick bars); the second is the raw progress at
     * release.
     */
    private OnSeekListener onSeekListener;

    private OnRateSwitchListener mOnRateSwitchListener;

    private OnSpeedListener mOnSpeedListener;

    private OnNextListener mOnNextListener;

    /**
     * Holds components added with autoHidden true and type other than "small". onVisibilityChanged
     * shows it only while the controls are visible in full screen.
     */
    private RelativeLayout autofullLayout = findViewById(R.id.auto_full_style);

    /**
     * Holds components added with autoHidden true and type "small". It follows control visibility
     * while not in full screen.
     */
    private RelativeLayout autosmallLayout = findViewById(R.id.auto_small_style);

    /**
     * Holds components added with autoHidden false for full screen. Only onPlayerStateChanged
     * switches it, so it stays up while the controls fade in and out.
     */
    private RelativeLayout fullLayout = findViewById(R.id.full_style);

    private RelativeLayout smallLayout = findViewById(R.id.small_style);

    /**
     * Controller row that onPlayerStateChanged shows only in full screen. Its side margins change
     * with the mode.
     */
    private RelativeLayout mControllerLayout = findViewById(R.id.bottom_controller);

    private LinearLayout bottomNormal = findViewById(R.id.bottom_normal);

    /**
     * Danmaku settings panel. showDMView slides it in and hideDMView slides it out.
     */
    private RelativeLayout layout_dm_setting= findViewById(R.id.layout_dm_setting);

    /**
     * Area that dismisses the danmaku settings panel when tapped.
     */
    private RelativeLayout layout_dm_hidden = findViewById(R.id.layout_dm_hidden);

    /**
     * Danmaku on/off button. Its selected state means "on", and the settings button is shown only
     * while it is selected.
     */
    private SmartImageView dm_btn = findViewById(R.id.iv_dm);

    private SmartImageView dm_setting_btn = findViewById(R.id.iv_dm_setting);

    /**
     * Starts empty, so next-taps before setData only show the completion toast. setData replaces
     * it with the caller's list by reference rather than copying it.
     */
    private List<VideoInfoModel> dataSources = new ArrayList<>();

    /**
     * While true, onVisibilityChanged returns right after the superclass call, so no layout
     * switching happens in the tiny window.
     */
    private boolean mIsTinyScreen = false;

    private DanmakuListener dunListener;

    /**
     * Last config passed to showDanmaku. onVisibilityChanged re-reads its "full" flag every time
     * the controls appear in full screen.
     */
    private JSONObject showDunmaku;


    /**
     * Wires every handler once. The other two constructors repeat the same steps and differ only
     * in which superclass constructor they call.
     */
    public BottomView(Context context){
        super(context);

        // The listener gets !isSelected() before the flip, which equals the state the button is
        // about to take. Example: off (false) → listener gets true → button becomes selected →
        // settings button becomes VISIBLE.
        dm_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dunListener!=null){
                    dunListener.onClick(!dm_btn.isSelected());
                }
                dm_btn.setSelected(!dm_btn.isSelected());
                if(dm_btn.isSelected()){
                    dm_setting_btn.setVisibility(View.VISIBLE);
                }else {
                    dm_setting_btn.setVisibility(View.GONE);
                }
            }
        });

        dm_setting_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDMView();
            }
        });



        mDefinitionBtn =  findViewById(R.id.tv_definition);

        mSelectBtn =  findViewById(R.id.tv_select);

        mSpeedBtn = findViewById(R.id.tv_beishu);

        mNext = findViewById(R.id.iv_next);

        mFullScreen1 = findViewById(R.id.fullscreen1);

        // forceDeviceOrientation is the superclass flag that setForceDeviceOrientation stores. It
        // is read at tap time, so changes made after construction still apply.
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });

        mPlayButton1 = findViewById(R.id.iv_play1);

        // vip is assigned further down, but the handler reads the field only when tapped, by which
        // point it is set.
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(vip.getVisibility() == View.GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });


        vip = findViewById(R.id.vip);

        vipLogin = findViewById(R.id.vip_login);

        // Sends code 4 with a text label. A JSONException while building the event is swallowed,
        // so nothing is sent in that case.
        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", "vip按钮点击");
                    json.put("code", 4);
                    if(listener != null) {
                        listener.onClick(json);
                    }
                }catch (JSONException e) {

                }

            }
        });

        // mCurIndex is the superclass index that setData also sets. Example with three items:
        // index 1 → 2 is valid, so item 2 becomes the DLNA current item, its URL is loaded,
        // mOnNextListener fires, then a code-18 event. Index 2 → 3 is out of range, so it is
        // stepped back to 2 and the completion toast shows. Repeated taps at the end keep showing
        // the toast.
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurIndex++;
                if (mCurIndex < dataSources.size()) {
                    VideoInfoModel model = dataSources.get(mCurIndex);
                    OxDlnaManager.getInstance().setCurBean(model);
                    setCurUrl(model.getUrl());
                    if (mOnNextListener != null) {
                        mOnNextListener.onNextChange(model, mCurIndex);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("text", "下一集事件");
                        json.put("code", 18);
                        if (listener != null) {
                            listener.onClick(json);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    mCurIndex--;
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });

        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });


        // Tapping either the select panel's background or its scroll container closes the picker.
        // Components added by addSelectComponent sit inside mSelectLayout.
        scroll_select = findViewById(R.id.scroll_select);
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        scroll_select.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });

        layout_dm_hidden.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDMView();
            }
        });

        // Tapping the speed panel itself hides it. showSpeedView is the only way back.
        mSpeedLayout = findViewById(R.id.layout_speed);
        mSpeedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSpeedView();
            }
        });

        mSpeedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        // Floating text input. showPan and hidePan control this button's visibility.
        bt_input=findViewById(R.id.bt_input);
        bt_input.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //openDefaultInputBox 打开默认输入框样式，并且设置监听器
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback(){
                    @Override
                    public void onSubmit(String content){
                        if(listener != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", 10);
                                json.put("content", content);
                                json.put("text", "输入框内容");
                                listener.onClick(json);
                            }catch (JSONException e) {

                            }
                        }

                    }

                    @Override
                    public void onCancel(){

                    }
                });
            }
        });

        sb_tmd=findViewById(R.id.sb_tmd);
        sb_tmq=findViewById(R.id.sb_tmq);
        tsb_tm_font=findViewById(R.id.tsb_tm_font);
        tsb_tm_speed=findViewById(R.id.tsb_tm_speed);

        tv_tmd=findViewById(R.id.tv_tmd);
        tv_tmq=findViewById(R.id.tv_tmq);
        tv_tm_font=findViewById(R.id.tv_tm_font);
        tv_tm_speed=findViewById(R.id.tv_tm_speed);

        // The percentage label updates only for drags by the user, so programmatic progress
        // changes leave the text alone. Example: dragging to 60 shows "60%", and on release
        // onSeekListener.onChange(1, 60) is sent once.
        sb_tmd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmd.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(1,chose);
                }
            }
        });

        sb_tmq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmq.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(2,chose);
                }
            }
        });
        // Only ticks 1 to 5 have labels; any other progress, such as 0, leaves the previous text.
        // The label changes while seeking, but the value is sent only on release, as type 3.
        tsb_tm_font.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_font.setText("级小");
                    }else if(chose==2){
                        tv_tm_font.setText("较小");
                    }else if(chose==3){
                        tv_tm_font.setText("标准");
                    }else if(chose==4){
                        tv_tm_font.setText("较大");
                    }else if(chose==5){
                        tv_tm_font.setText("级大");
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(3,chose);
                }
            }
        });
        // Same pattern as the font bar with its own five labels. On release getProgress is sent as
        // type 4.
        tsb_tm_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_speed.setText("级慢");
                    }else if(chose==2){
                        tv_tm_speed.setText("较慢");
                    }else if(chose==3){
                        tv_tm_speed.setText("正常");
                    }else if(chose==4){
                        tv_tm_speed.setText("较快");
                    }else if(chose==5){
                        tv_tm_speed.setText("级快");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(4,chose);
                }
            }
        });
    }

    /**
     * Two-argument form used when the view is inflated from XML. Its body repeats the
     * single-argument constructor's wiring step for step.
     */
    public BottomView(Context context, AttributeSet attr) {
        super(context, attr);

        // dunListener is read when the tap happens, so setDunListener may be called after
        // construction and still receive every toggle.
        dm_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dunListener!=null){
                    dunListener.onClick(!dm_btn.isSelected());
                }
                dm_btn.setSelected(!dm_btn.isSelected());
                if(dm_btn.isSelected()){
                    dm_setting_btn.setVisibility(View.VISIBLE);
                }else {
                    dm_setting_btn.setVisibility(View.GONE);
                }
            }
        });

        dm_setting_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDMView();
            }
        });



        mDefinitionBtn =  findViewById(R.id.tv_definition);

        mSelectBtn =  findViewById(R.id.tv_select);

        mSpeedBtn = findViewById(R.id.tv_beishu);

        mNext = findViewById(R.id.iv_next);

        mFullScreen1 = findViewById(R.id.fullscreen1);

        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });

        mPlayButton1 = findViewById(R.id.iv_play1);

        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads vip's visibility at tap time. showVipView makes it VISIBLE and so blocks
                // this toggle until hideVipView.
                if(vip.getVisibility() == View.GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });


        vip = findViewById(R.id.vip);

        vipLogin = findViewById(R.id.vip_login);

        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", "vip按钮点击");
                    json.put("code", 4);
                    if(listener != null) {
                        listener.onClick(json);
                    }
                }catch (JSONException e) {

                }

            }
        });

        // Bound check is against dataSources.size() at tap time, so a list later replaced by
        // setData is honoured immediately.
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurIndex++;
                if (mCurIndex < dataSources.size()) {
                    VideoInfoModel model = dataSources.get(mCurIndex);
                    OxDlnaManager.getInstance().setCurBean(model);
                    setCurUrl(model.getUrl());
                    if (mOnNextListener != null) {
                        mOnNextListener.onNextChange(model, mCurIndex);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("text", "下一集事件");
                        json.put("code", 18);
                        if (listener != null) {
                            listener.onClick(json);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    mCurIndex--;
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });

        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });


        scroll_select = findViewById(R.id.scroll_select);
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        scroll_select.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });

        layout_dm_hidden.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDMView();
            }
        });

        mSpeedLayout = findViewById(R.id.layout_speed);
        mSpeedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSpeedView();
            }
        });

        mSpeedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        // The dialog is opened fresh on each tap with a new callback object, so nothing from an
        // earlier submission carries over.
        bt_input=findViewById(R.id.bt_input);
        bt_input.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //openDefaultInputBox 打开默认输入框样式，并且设置监听器
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback(){
                    @Override
                    public void onSubmit(String content){
                        if(listener != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", 10);
                                json.put("content", content);
                                json.put("text", "输入框内容");
                                listener.onClick(json);
                            }catch (JSONException e) {

                            }
                        }

                    }

                    @Override
                    public void onCancel(){

                    }
                });
            }
        });

        sb_tmd=findViewById(R.id.sb_tmd);
        sb_tmq=findViewById(R.id.sb_tmq);
        tsb_tm_font=findViewById(R.id.tsb_tm_font);
        tsb_tm_speed=findViewById(R.id.tsb_tm_speed);

        tv_tmd=findViewById(R.id.tv_tmd);
        tv_tmq=findViewById(R.id.tv_tmq);
        tv_tm_font=findViewById(R.id.tv_tm_font);
        tv_tm_speed=findViewById(R.id.tv_tm_speed);

        // The label shows the raw SeekBar progress with a percent sign, unscaled. The bar's
        // maximum comes from the layout, not from this code.
        sb_tmd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmd.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(1,chose);
                }
            }
        });

        sb_tmq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmq.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(2,chose);
                }
            }
        });
        // Ticks beyond 5 or below 1 never change the label, but their progress is still reported
        // on release.
        tsb_tm_font.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_font.setText("级小");
                    }else if(chose==2){
                        tv_tm_font.setText("较小");
                    }else if(chose==3){
                        tv_tm_font.setText("标准");
                    }else if(chose==4){
                        tv_tm_font.setText("较大");
                    }else if(chose==5){
                        tv_tm_font.setText("级大");
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(3,chose);
                }
            }
        });
        tsb_tm_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_speed.setText("级慢");
                    }else if(chose==2){
                        tv_tm_speed.setText("较慢");
                    }else if(chose==3){
                        tv_tm_speed.setText("正常");
                    }else if(chose==4){
                        tv_tm_speed.setText("较快");
                    }else if(chose==5){
                        tv_tm_speed.setText("级快");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(4,chose);
                }
            }
        });
    }

    /**
     * Three-argument form taking a default style attribute. Its wiring matches the other
     * constructors exactly, so a change to one must be copied to all three.
     */
    public BottomView(Context context, AttributeSet ats, int defStyleAttr) {
        super(context, ats, defStyleAttr);

        // Only the tap path hides or shows dm_setting_btn. dunmakuClick changes just the selected
        // state.
        dm_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dunListener!=null){
                    dunListener.onClick(!dm_btn.isSelected());
                }
                dm_btn.setSelected(!dm_btn.isSelected());
                if(dm_btn.isSelected()){
                    dm_setting_btn.setVisibility(View.VISIBLE);
                }else {
                    dm_setting_btn.setVisibility(View.GONE);
                }
            }
        });

        dm_setting_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDMView();
            }
        });



        mDefinitionBtn =  findViewById(R.id.tv_definition);

        mSelectBtn =  findViewById(R.id.tv_select);

        mSpeedBtn = findViewById(R.id.tv_beishu);

        mNext = findViewById(R.id.iv_next);

        mFullScreen1 = findViewById(R.id.fullscreen1);

        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });

        mPlayButton1 = findViewById(R.id.iv_play1);

        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(vip.getVisibility() == View.GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });


        vip = findViewById(R.id.vip);

        vipLogin = findViewById(R.id.vip_login);

        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", "vip按钮点击");
                    json.put("code", 4);
                    if(listener != null) {
                        listener.onClick(json);
                    }
                }catch (JSONException e) {

                }

            }
        });

        // The DLNA manager's current item is updated before the URL switch and the callbacks, so
        // listeners already see the new item there.
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurIndex++;
                if (mCurIndex < dataSources.size()) {
                    VideoInfoModel model = dataSources.get(mCurIndex);
                    OxDlnaManager.getInstance().setCurBean(model);
                    setCurUrl(model.getUrl());
                    if (mOnNextListener != null) {
                        mOnNextListener.onNextChange(model, mCurIndex);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("text", "下一集事件");
                        json.put("code", 18);
                        if (listener != null) {
                            listener.onClick(json);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    mCurIndex--;
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });

        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });


        scroll_select = findViewById(R.id.scroll_select);
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        scroll_select.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });

        layout_dm_hidden.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDMView();
            }
        });

        mSpeedLayout = findViewById(R.id.layout_speed);
        mSpeedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSpeedView();
            }
        });

        mSpeedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        bt_input=findViewById(R.id.bt_input);
        bt_input.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //openDefaultInputBox 打开默认输入框样式，并且设置监听器
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback(){
                    @Override
                    public void onSubmit(String content){
                        if(listener != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", 10);
                                json.put("content", content);
                                json.put("text", "输入框内容");
                                listener.onClick(json);
                            }catch (JSONException e) {

                            }
                        }

                    }

                    @Override
                    public void onCancel(){

                    }
                });
            }
        });

        // The label TextViews are looked up after the listeners above but before any touch can
        // happen, so the handlers always find them assigned.
        sb_tmd=findViewById(R.id.sb_tmd);
        sb_tmq=findViewById(R.id.sb_tmq);
        tsb_tm_font=findViewById(R.id.tsb_tm_font);
        tsb_tm_speed=findViewById(R.id.tsb_tm_speed);

        tv_tmd=findViewById(R.id.tv_tmd);
        tv_tmq=findViewById(R.id.tv_tmq);
        tv_tm_font=findViewById(R.id.tv_tm_font);
        tv_tm_speed=findViewById(R.id.tv_tm_speed);

        sb_tmd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmd.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(1,chose);
                }
            }
        });

        sb_tmq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser){return;}
                tv_tmq.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(2,chose);
                }
            }
        });
        tsb_tm_font.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_font.setText("级小");
                    }else if(chose==2){
                        tv_tm_font.setText("较小");
                    }else if(chose==3){
                        tv_tm_font.setText("标准");
                    }else if(chose==4){
                        tv_tm_font.setText("较大");
                    }else if(chose==5){
                        tv_tm_font.setText("级大");
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(3,chose);
                }
            }
        });
        tsb_tm_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(seekParams.fromUser){
                    int chose=seekParams.progress;
                    if(chose==1){
                        tv_tm_speed.setText("级慢");
                    }else if(chose==2){
                        tv_tm_speed.setText("较慢");
                    }else if(chose==3){
                        tv_tm_speed.setText("正常");
                    }else if(chose==4){
                        tv_tm_speed.setText("较快");
                    }else if(chose==5){
                        tv_tm_speed.setText("级快");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int chose=seekBar.getProgress();
                if(onSeekListener != null) {
                    onSeekListener.onChange(4,chose);
                }
            }
        });
    }

    /**
     * Stores the config even when null. If "full" is missing or not a boolean, getBoolean throws,
     * the exception is swallowed, and the button keeps its current visibility. Example:
     * {"full":true} shows dm_btn and {"full":false} hides it; onVisibilityChanged re-applies this
     * on each full-screen show.
     */
    public void showDanmaku(JSONObject json){
        this.showDunmaku = json;
        if(json != null) try{
            boolean full=json.getBoolean("full");
            if(full){
                dm_btn.setVisibility(VISIBLE);
            }else {
                dm_btn.setVisibility(GONE);
            }
        }catch (JSONException e){}
    }

    /**
     * Programmatic counterpart of tapping dm_btn. It notifies dunListener with the given value,
     * then sets the selected state, without touching dm_setting_btn's visibility.
     */
    public void dunmakuClick(boolean select){
        if(dunListener!=null){
            dunListener.onClick(select);
        }
        dm_btn.setSelected(select);
    }


    /**
     * Precondition: index must be within [0, dataSource.size()), because get(index) is called
     * unconditionally. An empty list hides both buttons and then throws. Example: a one-item list
     * with index 0 hides select and next and loads item 0's URL.
     */
    public void setData(List<VideoInfoModel> dataSource, int index) {
        this.dataSources = dataSource;
        if(mSelectBtn != null) {
            mCurIndex = index;
        }
        if(dataSource.size() <= 1) {
            mSelectBtn.setVisibility(GONE);
            mNext.setVisibility(GONE);
        }
        setCurUrl(dataSource.get(index).getUrl());
    }

    /**
     * bringToFront is called on this view and then on the panel, so the panel draws above siblings
     * both in the parent and inside this view.
     */
    public void showSelectView() {
        scroll_select.setVisibility(View.VISIBLE);
        bringToFront();
        mSelectLayout.bringToFront();
    }

    /**
     * AnimationUtils.makeInAnimation with fromLeft false slides the panel in from the right.
     * hideDMView uses the matching slide-out to the right.
     */
    public void showDMView() {
        layout_dm_setting.setVisibility(View.VISIBLE);
        layout_dm_setting.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        bringToFront();
        layout_dm_setting.bringToFront();
    }

    /**
     * Visibility is set to GONE before the out animation is attached, so the panel is already gone
     * when it starts.
     */
    public void hideDMView(){
        layout_dm_setting.setVisibility(View.GONE);
        layout_dm_setting.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
    }

    public void showSpeedView() {
        mSpeedLayout.setVisibility(View.VISIBLE);
        bringToFront();
        mSpeedLayout.bringToFront();
    }

    /**
     * Hides the superclass full-screen button. Setting mIsTinyScreen makes onVisibilityChanged
     * skip the auto layouts until exitTinyWindow.
     */
    public void enterTinyWindow() {
        mIsTinyScreen = true;
        mFullScreen.setVisibility(GONE);
    }

    public void exitTinyWindow() {
        mIsTinyScreen = false;
        mFullScreen.setVisibility(VISIBLE);
    }

    /**
     * Assumes the progress drawable is a LayerDrawable with at least three layers and recolours
     * the one at index 2. Color.parseColor throws IllegalArgumentException for strings it cannot
     * parse, for example a missing "#".
     */
    public void setSliderColor(String color){
        LayerDrawable layerDrawable = (LayerDrawable) mVideoProgress.getProgressDrawable();
        Drawable progress = layerDrawable.getDrawable(2);
        progress.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
        mVideoProgress.invalidate();
    }

    /**
     * Also called by onPlayerStateChanged on leaving full screen, so the picker never stays open
     * in the small layout.
     */
    public void hideSelectView() {
        scroll_select.setVisibility(View.GONE);
    }

    public void hideSpeedView() {
        mSpeedLayout.setVisibility(View.GONE);
    }

    /**
     * 显示清晰度切换对话框
     */
    public void showDefinitionView() {
        // A new popup is built on each tap with three fixed labels and zero icons. x is 186dp
        // converted by dip2px, and y is the button's current Y plus 80 raw pixels.
        PopupMenuView popupMenuView = new PopupMenuView(getContext(), new String[]{"超清", "高清", "标清"}, new int[]{0, 0, 0});
        popupMenuView.showAtLocation(mDefinitionBtn, Gravity.BOTTOM, dip2px(186), (int) mDefinitionBtn.getY() + 80);
        popupMenuView.setOnMenuItemClickListener(new PopupMenuView.OnMenuItemClickListener() {
            @Override
            public void onClickItem(int index) {
                String val = "";
                if(index==0)val = "超清";
                else if(index == 1)val = "高清";
                else if(index==2)val = "标清";
                if(index >= 0 && index <= 2) {
                    mDefinitionBtn.setText(val);
                }
                try {
                    if (listener != null) {
                        JSONObject json = new JSONObject();
                        json.put("definition", val);
                        json.put("code", 27);
                        listener.onClick(json);
                    }
                }catch (JSONException e) {

                }

            }
        });
    }


    /**
     * dp转px
     */
    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. Example: density 2.75,
        // 186dp → 511.5 + 0.5 = 512px.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_bottom_view;
    }

    /**
     * Switches only the auto-hidden layouts; the fixed fullLayout and smallLayout are left to
     * onPlayerStateChanged. INVISIBLE rather than GONE keeps their space in the layout. Nothing
     * happens before a control wrapper is attached.
     */
    @Override
    public void onVisibilityChanged(boolean visible, Animation anim) {
        super.onVisibilityChanged(visible, anim);
        // Tiny window mode returns here, after the superclass has already handled its own part.
        if (mIsTinyScreen) return;
        if(mControlWrapper != null) {
            if (mControlWrapper.isFullScreen()) {
                autosmallLayout.setVisibility(INVISIBLE);
                if (visible) {
                    // The danmaku button's visibility is re-derived from the config saved by
                    // showDanmaku on every show. A config without a boolean "full" leaves the button
                    // as it was.
                    if(showDunmaku != null&& showDunmaku.length() > 0) {
                        try {
                            boolean full = showDunmaku.getBoolean("full");
                            if (mControlWrapper.isFullScreen() && full) {
                                dm_btn.setVisibility(VISIBLE);
                            } else {
                                dm_btn.setVisibility(GONE);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    autofullLayout.setVisibility(VISIBLE);
                } else {
                    autofullLayout.setVisibility(INVISIBLE);
                }
            } else {
                autofullLayout.setVisibility(INVISIBLE);
                if (visible) {
                    autosmallLayout.setVisibility(VISIBLE);
                } else {
                    autosmallLayout.setVisibility(INVISIBLE);
                }
            }
        }

    }

    /**
     * PREPARED clears both auto layouts. PLAYING and PAUSED set the selected state directly.
     * BUFFERED asks the wrapper, because buffering can end in either state.
     */
    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        switch (playState) {
            case ExoVideoView.STATE_PREPARED:
                autofullLayout.setVisibility(INVISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);
                break;
            case ExoVideoView.STATE_PLAYING:
                // Selected means playing; with setPlayStyle's selector that shows the playIcon
                // image, and pauseIcon otherwise.
                mPlayButton1.setSelected(true);
                break;
            case ExoVideoView.STATE_PAUSED:
                mPlayButton1.setSelected(false);
                break;
            case ExoVideoView.STATE_BUFFERED:
                mPlayButton1.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    /**
     * The margins below are raw pixel values assigned to LayoutParams, not converted from dp. Full
     * screen uses 100 for bottomNormal and 50 for the controller, and every other mode uses 10 for
     * both.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // Every state other than full screen uses the normal layout
        if (playerState == ExoVideoView.PLAYER_FULL_SCREEN) {
            mPlayButton.setVisibility(GONE);
            mFullScreen.setVisibility(GONE);
            mFullScreen1.setSelected(true);
            mControllerLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams normalParams = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            normalParams.leftMargin = 100;
            normalParams.rightMargin = 100;
            bottomNormal.setLayoutParams(normalParams);
            RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            controllerParams.leftMargin = 50;
            controllerParams.rightMargin = 50;
            mControllerLayout.setLayoutParams(controllerParams);
            autofullLayout.setVisibility(VISIBLE);
            autosmallLayout.setVisibility(INVISIBLE);
            fullLayout.setVisibility(VISIBLE);
            smallLayout.setVisibility(INVISIBLE);
        } else {
            // Closes the select picker on leaving full screen. The speed and danmaku panels are
            // not touched here.
            hideSelectView();
            RelativeLayout.LayoutParams normalParams = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            normalParams.leftMargin = 10;
            normalParams.rightMargin = 10;
            bottomNormal.setLayoutParams(normalParams);
            RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            controllerParams.leftMargin = 10;
            controllerParams.rightMargin = 10;
            mControllerLayout.setLayoutParams(controllerParams);
            mPlayButton.setVisibility(View.VISIBLE);
            mFullScreen.setVisibility(View.VISIBLE);
            mFullScreen1.setSelected(false);
            mControllerLayout.setVisibility(View.GONE);
            autofullLayout.setVisibility(INVISIBLE);
            autosmallLayout.setVisibility(VISIBLE);
            fullLayout.setVisibility(INVISIBLE);
            smallLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Stored in the superclass flag that both full-screen toggles pass to toggleFullScreen on
     * every tap.
     */
    public void setForceDeviceOrientation(boolean val){
        forceDeviceOrientation = val;
    }

    /**
     * Dispatches each element by its "type": "select" goes to addSelectComponent, "speed" to
     * addSpeedComponent, and "small" or "full" to addComponent; other types are skipped. The try
     * wraps the whole loop, so one JSONException stops the rest. Example: [{"type":"speed"}, 5,
     * {"type":"full"}] adds the speed item, fails on 5, and never reaches "full".
     */
    public void setStyles(JSONArray arrays) {
        if(arrays != null) {
            try {
                for (int i = 0; i < arrays.length(); i++) {
                    JSONObject json = arrays.getJSONObject(i);
                    String type = json.optString("type", "");
                    if (type.equals("select")) {
                        addSelectComponent(json);
                    } else if (type.equals("speed")) {
                        addSpeedComponent(json);
                    } else if(type.equals("small") || type.equals("full")) {
                        addComponent(json);
                    }
                }
            }catch (JSONException e) {

            }
        }
    }

    @Override
    public void setIsDrag(boolean is){
        super.setIsDrag(is);
    }



    /**
     * Shows the floating-input button; hidePan hides it again. Neither opens or closes the dialog
     * itself.
     */
    public void showPan(){
        bt_input.setVisibility(View.VISIBLE);
    }

    public void hidePan(){
        bt_input.setVisibility(View.GONE);
    }

    /**
     * Upserts one custom button, keyed by "code". Type "small" targets the small containers and
     * any other type the full ones; autoHidden (default true) chooses the auto or fixed container.
     * A view already tagged with the same code in that container is removed first. With "hidden"
     * missing, which defaults to true, the call only removes.
     */
    public void addComponent(JSONObject json) throws JSONException{
        String type = json.optString("type", "");
        int code = json.optInt("code", 0);
        Boolean hidden = json.optBoolean("hidden", true);
        int animation = json.optInt("animation",0);
        Boolean autoHidden = json.optBoolean("autoHidden", true);
        if(autoHidden) {
            if(type.equals("small")) {
                // The tag is an autoboxed Integer, and findViewWithTag compares with equals, so a
                // button tagged with code 7 is found by a later lookup for 7.
                View oldView = autosmallLayout.findViewWithTag(code);
                if (oldView != null) {
                    if (hidden) {
                        if(animation == 0) {
                            oldView.setVisibility(GONE);
                        }else if(animation == 1) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                        }else if(animation == 2) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                        }else if(animation == 3) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewTop());
                        }else if(animation == 4) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewBottom());
                        }

                    }
                    // Removal happens whether or not "hidden" is set, which is what makes a second
                    // call with the same code replace the button instead of adding a duplicate.
                    autosmallLayout.removeView(oldView);
                }
            }else {
                View oldView = autofullLayout.findViewWithTag(code);
                if (oldView != null) {
                    if (hidden) {
                        if(animation == 0) {
                            oldView.setVisibility(GONE);
                        }else if(animation == 1) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                        }else if(animation == 2) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                        }else if(animation == 3) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewTop());
                        }else if(animation == 4) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewBottom());
                        }

                    }
                    autofullLayout.removeView(oldView);
                }
            }
        }else {
            // Only the container chosen by autoHidden is searched, so a button first added with
            // the other autoHidden value stays where it is.
            if(type.equals("small")) {
                View oldView = smallLayout.findViewWithTag(code);
                if (oldView != null) {
                    if (hidden) {
                        if(animation == 0) {
                            oldView.setVisibility(GONE);
                        }else if(animation == 1) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                        }else if(animation == 2) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                        }else if(animation == 3) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewTop());
                        }else if(animation == 4) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewBottom());
                        }

                    }
                    smallLayout.removeView(oldView);
                }
            }else {
                View oldView = fullLayout.findViewWithTag(code);
                if (oldView != null) {
                    if (hidden) {
                        if(animation == 0) {
                            oldView.setVisibility(GONE);
                        }else if(animation == 1) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                        }else if(animation == 2) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                        }else if(animation == 3) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewTop());
                        }else if(animation == 4) {
                            oldView.setVisibility(GONE);
                            oldView.setAnimation(AnimationUtil.moveToViewBottom());
                        }

                    }
                    fullLayout.removeView(oldView);
                }
            }
        }
        // Position, size and radius are dp values converted with UZUtility.dipToPix; border width
        // is passed through unconverted. A colour that does not start with "#" falls back to the
        // default literal. An alpha that is not a number makes Float.parseFloat throw
        // NumberFormatException, which is not caught here or in setStyles.
        if(!hidden) {
            int x = UZUtility.dipToPix(getContext(), json.optInt("x", 0));
            int y = UZUtility.dipToPix(getContext(), json.optInt("y", 0));
            int w = UZUtility.dipToPix(getContext(), json.optInt("w", 0));
            int h = UZUtility.dipToPix(getContext(), json.optInt("h", 0));
            String alpha = json.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(getContext(), json.optInt("radius", 0));
            int border = json.optInt("border", 0);
            String borderColor = json.optString("borderColor", "#01000000");
            String backgroundColor = json.optString("backgroundColor", "#01000000");
            final JSONObject data = json.optJSONObject("data");
            if(!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if(!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray pics = json.optJSONArray("pics");
            JSONArray texts = json.optJSONArray("texts");
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(pics);
            button.setTextView(texts);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setBackgrundColor(backgroundColor,Float.parseFloat(alpha),code);
            button.setRadius(radius);
            button.setStrokeWidth(border);
            button.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            button.setTag(code);
            // The button starts INVISIBLE and is revealed after it is added. An "animation" value
            // outside 0 to 4 never reaches a reveal branch, so such a button stays invisible.
            button.setVisibility(View.INVISIBLE);
            // Each click adds this config's "data" object, or an empty object, to the event before
            // forwarding it. The same data instance is reused on every click.
            button.setOnActionListener(new ImageTextButton.OnActionListener(){
                @Override
                public void onClick(JSONObject event){
                    if(listener != null) {
                        try {
                            event.put("data", data != null ? data : new JSONObject());
                            listener.onClick(event);
                        }catch (JSONException e) {

                        }
                    }
                }
            });
            if(autoHidden) {
                if(type.equals("small")) {
                    autosmallLayout.addView(button, params);
                }else {
                    autofullLayout.addView(button, params);
                }
            }else {
                if(type.equals("small")) {
                    smallLayout.addView(button, params);
                }else {
                    fullLayout.addView(button, params);
                }
            }
            // Entry animations pair 3 with moveToViewBottom and 4 with moveToViewTop, the reverse
            // of the removal branches above. 1 and 2 slide in from the right and left through
            // AnimationUtils.makeInAnimation.
            if(animation == 0) {
                button.setVisibility(View.VISIBLE);
            }else if(animation == 1) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), false));
            }else if(animation == 2) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), true));
            }else if(animation == 3) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewBottom());
            }else if(animation == 4) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewTop());
            }
        }

    }

    /**
     * Same upsert-by-code rule as addComponent, but the select overlay is the only container.
     * Removal happens only when autoHidden is true, which is the default.
     */
    public void addSelectComponent(JSONObject json) throws JSONException{
        // No "type" is read here. With autoHidden false nothing is removed, so repeated calls with
        // the same code and hidden false add another button each time.
        int code = json.optInt("code", 0);
        Boolean hidden = json.optBoolean("hidden", true);
        int animation = json.optInt("animation",0);
        Boolean autoHidden = json.optBoolean("autoHidden", true);
        if(autoHidden) {
            View oldView = mSelectLayout.findViewWithTag(code);
            if (oldView != null) {
                if (hidden) {
                    if(animation == 0) {
                        oldView.setVisibility(GONE);
                    }else if(animation == 1) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                    }else if(animation == 2) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                    }else if(animation == 3) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtil.moveToViewTop());
                    }else if(animation == 4) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtil.moveToViewBottom());
                    }

                }
                mSelectLayout.removeView(oldView);
            }
        }
        if(!hidden) {
            int x = UZUtility.dipToPix(getContext(), json.optInt("x", 0));
            int y = UZUtility.dipToPix(getContext(), json.optInt("y", 0));
            int w = UZUtility.dipToPix(getContext(), json.optInt("w", 0));
            int h = UZUtility.dipToPix(getContext(), json.optInt("h", 0));
            String alpha = json.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(getContext(), json.optInt("radius", 0));
            int border = json.optInt("border", 0);
            String borderColor = json.optString("borderColor", "#01000000");
            String backgroundColor = json.optString("backgroundColor", "#01000000");
            final JSONObject data = json.optJSONObject("data");
            if(!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if(!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray pics = json.optJSONArray("pics");
            JSONArray texts = json.optJSONArray("texts");
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(pics);
            button.setTextView(texts);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setBackgrundColor(backgroundColor,Float.parseFloat(alpha),code);
            button.setRadius(radius);
            button.setStrokeWidth(border);
            button.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            button.setTag(code);
            button.setVisibility(View.INVISIBLE);
            button.setOnActionListener(new ImageTextButton.OnActionListener(){
                @Override
                public void onClick(JSONObject event){
                    if(listener != null) {
                        try {
                            event.put("data", data != null ? data : new JSONObject());
                            listener.onClick(event);
                        }catch (JSONException e) {

                        }
                    }
                }
            });
            // Added into the select panel, so it only shows while showSelectView has the panel
            // open.
            mSelectLayout.addView(button, params);
            if(animation == 0) {
                button.setVisibility(View.VISIBLE);
            }else if(animation == 1) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), false));
            }else if(animation == 2) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), true));
            }else if(animation == 3) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewBottom());
            }else if(animation == 4) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }

    /**
     * Same upsert-by-code rule as addSelectComponent, applied to the speed panel. Removal happens
     * only when autoHidden is true, and with "hidden" defaulting to true a call without it only
     * removes.
     */
    public void addSpeedComponent(JSONObject json) throws JSONException{
        int code = json.optInt("code", 0);
        Boolean hidden = json.optBoolean("hidden", true);
        int animation = json.optInt("animation",0);
        Boolean autoHidden = json.optBoolean("autoHidden", true);
        if(autoHidden) {
            View oldView = mSpeedLayout.findViewWithTag(code);
            if (oldView != null) {
                if (hidden) {
                    if(animation == 0) {
                        oldView.setVisibility(GONE);
                    }else if(animation == 1) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), false));
                    }else if(animation == 2) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtils.makeOutAnimation(this.getContext(), true));
                    }else if(animation == 3) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtil.moveToViewTop());
                    }else if(animation == 4) {
                        oldView.setVisibility(GONE);
                        oldView.setAnimation(AnimationUtil.moveToViewBottom());
                    }

                }
                mSpeedLayout.removeView(oldView);
            }
        }
        if(!hidden) {
            int x = UZUtility.dipToPix(getContext(), json.optInt("x", 0));
            int y = UZUtility.dipToPix(getContext(), json.optInt("y", 0));
            int w = UZUtility.dipToPix(getContext(), json.optInt("w", 0));
            int h = UZUtility.dipToPix(getContext(), json.optInt("h", 0));
            String alpha = json.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(getContext(), json.optInt("radius", 0));
            int border = json.optInt("border", 0);
            String borderColor = json.optString("borderColor", "#01000000");
            String backgroundColor = json.optString("backgroundColor", "#01000000");
            final JSONObject data = json.optJSONObject("data");
            if(!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if(!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray pics = json.optJSONArray("pics");
            JSONArray texts = json.optJSONArray("texts");
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(pics);
            button.setTextView(texts);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setBackgrundColor(backgroundColor,Float.parseFloat(alpha),code);
            button.setRadius(radius);
            button.setStrokeWidth(border);
            button.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            button.setTag(code);
            button.setVisibility(View.INVISIBLE);
            button.setOnActionListener(new ImageTextButton.OnActionListener(){
                @Override
                public void onClick(JSONObject event){
                    if(listener != null) {
                        try {
                            event.put("data", data != null ? data : new JSONObject());
                            listener.onClick(event);
                        }catch (JSONException e) {

                        }
                    }
                }
            });
            // Placed in the speed panel, which hides itself when tapped anywhere that does not
            // consume the tap.
            mSpeedLayout.addView(button, params);
            if(animation == 0) {
                button.setVisibility(View.VISIBLE);
            }else if(animation == 1) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), false));
            }else if(animation == 2) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(this.getContext(), true));
            }else if(animation == 3) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewBottom());
            }else if(animation == 4) {
                button.setVisibility(View.VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }

    /**
     * Only hides. Passing true leaves the button as it is, so a hidden select button is not
     * brought back here. showDefinition and showSpeed follow the same rule.
     */
    public void showSelect(boolean is) {
        if(!is) {
            mSelectBtn.setVisibility(GONE);
        }
    }

    public void showDefinition(boolean is) {
        if(!is) {
            mDefinitionBtn.setVisibility(GONE);
        }
    }

    public void showSpeed(boolean is) {
        if(!is) {
            mSpeedBtn.setVisibility(GONE);
        }
    }

    //显示vip界面
    public void showVipView(){
        // Requires an attached control wrapper, because pause is called without a null check. The
        // overlay is raised above this view's siblings and its own children.
        mControlWrapper.pause();
        vip.setVisibility(VISIBLE);
        bringToFront();
        vip.bringToFront();
    }

    //隐藏vip界面
    public void hideVipView(){
        // Starts playback unconditionally, even if the video was paused before the overlay opened.
        mControlWrapper.start();
        vip.setVisibility(GONE);
    }

    public void release(){
    }


    public void setOnActionListener(OnActionListener lis) {
        listener = lis;
    }

    public void setOnRateSwitchListener(OnRateSwitchListener lis) {
        mOnRateSwitchListener = lis;
    }

    public void setOnSpeedListener(OnSpeedListener lis) {
        mOnSpeedListener = lis;
    }

    public void setDunListener(DanmakuListener lis){
        dunListener=lis;
    }

    public void setOnSeekListener(OnSeekListener lis) {
        onSeekListener = lis;
    }

    public void setOnNextListener(OnNextListener lis) {
        mOnNextListener = lis;
    }

    /**
     * Does nothing when either the button or the URL is null. The image is loaded through
     * SmartImageView.setImageUrl.
     */
    public void setNextStyle(String url) {
        if(mNext != null && url != null) {
            mNext.setImageUrl(url);
        }
    }

    /**
     * A config without "text" sets the built-in default label. A null config leaves the button as
     * it is.
     */
    public void setVipStyle(JSONObject json) {
        if(json != null) {
            String text = json.optString("text", "登录/开通VIP会员");
            vipLogin.setText(text);
        }
    }

    /**
     * Both URIs must start with "http" for the two images to be fetched through HttpsTask.
     * Otherwise both are looked up through AssetUtil, including when only one of them is a URL.
     * pauseIcon becomes the default image and playIcon the selected one, so a playing button shows
     * playIcon. Nothing changes unless both images are obtained.
     */
    public void setPlayStyle(JSONObject json) {
        if (mPlayButton != null && mPlayButton1 != null && json != null) {
            String uri1 = json.optString("pauseIcon", "");
            String uri2 = json.optString("playIcon", "");
            if (uri1.startsWith("http") && uri2.startsWith("http")) {
                new HttpsTask(uri1, uri2, new HttpsTask.ICallback() {
                    @Override
                    public void getInputStream(InputStream inputStream1, InputStream inputStream2) {
                        if (inputStream1 != null && inputStream2 != null) {
                            Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1);
                            Bitmap bitmap2 = BitmapFactory.decodeStream(inputStream2);
                            // Two separate selectors are built from the same two bitmaps, so each
                            // button keeps its own drawable state.
                            mPlayButton.setImageDrawable(initSelector(bitmap1, bitmap2));
                            mPlayButton1.setImageDrawable(initSelector(bitmap1, bitmap2));
                        }
                    }
                }).execute();
            } else {
                Bitmap bitmap1 = AssetUtil.getInstance().getBitmap(uri1);
                Bitmap bitmap2 = AssetUtil.getInstance().getBitmap(uri2);
                if (bitmap1 != null && bitmap2 != null) {
                    mPlayButton.setImageDrawable(initSelector(bitmap1, bitmap2));
                    mPlayButton1.setImageDrawable(initSelector(bitmap1, bitmap2));
                }
            }
        }
    }



    /**
     * fullIcon is the default image and smallIcon the selected one. mFullScreen1 is selected only
     * in full screen, so there it shows smallIcon.
     */
    public void setFullStyle(JSONObject json) {
        if(mFullScreen != null && mFullScreen1!=null && json != null) {
            String uri1 = json.optString("fullIcon", "");
            String uri2 = json.optString("smallIcon", "");
            if(uri1.startsWith("http") && uri2.startsWith("http")) {
                new HttpsTask(uri1, uri2, new HttpsTask.ICallback() {
                    @Override
                    public void getInputStream(InputStream inputStream1, InputStream inputStream2) {
                        if(inputStream1 != null && inputStream2 != null) {
                            //第一张是全屏   第二张是非全屏
                            Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1);
                            Bitmap bitmap2 = BitmapFactory.decodeStream(inputStream2);
                            mFullScreen.setImageDrawable(initSelector(bitmap1, bitmap2));
                            mFullScreen1.setImageDrawable(initSelector(bitmap1, bitmap2));
                        }
                    }
                }).execute();
            }else {
                Bitmap bitmap1 = AssetUtil.getInstance().getBitmap(uri1);
                Bitmap bitmap2 = AssetUtil.getInstance().getBitmap(uri2);
                if(bitmap1 != null && bitmap2 != null) {
                    mFullScreen.setImageDrawable(initSelector(bitmap1, bitmap2));
                    mFullScreen1.setImageDrawable(initSelector(bitmap1, bitmap2));
                }
            }
        }
    }

    /**
     * StateListDrawable uses the first state set that matches, and the empty set matches every
     * state. The selected entry must therefore come first, or bitmap2 would never be shown.
     */
    private StateListDrawable initSelector(Bitmap bitmap1, Bitmap bitmap2) {
        StateListDrawable sd = new StateListDrawable();
        //选中状态
        sd.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(bitmap2));
        //默认状态
        sd.addState(new int[]{}, new BitmapDrawable(bitmap1));
        return sd;
    }

    /**
     * Called after a successful next-tap with the new item and its index in the list passed to
     * setData.
     */
    public interface OnNextListener{
        public void onNextChange(VideoInfoModel model, int index);

    }

    public interface OnRateSwitchListener {
        void onRateChange(VideoInfoModel model, int index);
    }

    public interface OnSpeedListener{
        void onSpeedChange(float speed);
    }

    /**
     * type is 1 or 2 for the percentage bars (sb_tmd, sb_tmq) and 3 or 4 for the tick bars (font,
     * speed). chose is the bar's progress when the touch ends.
     */
    public interface OnSeekListener{
        void onChange(int type,int chose);
    }

    public interface DanmakuListener{
        void onClick(boolean isOpen);//点击时回调 是否打开弹幕
    }
}
