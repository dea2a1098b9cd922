/*
 * Wraps one OxVideoView behind a process-wide singleton so that any thread can drive it. Each
 * command posts a Runnable to a main-looper Handler, and the Runnable reads the videoView field
 * only when it runs. Commands therefore run on the main thread in the order they were posted, and
 * they go to whichever view is set at that moment. Queries such as duration, position and
 * getCurrentItem skip the Handler and call the view on the caller's thread, returning a fixed
 * default when no view is set. stop() clears the view, so after it every call is a no-op until
 * setVideoView supplies a view again.
 */
package com.ox.player.exo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class YJVideoComponent {
    /**
     * Lazily created by shared() and never reset, so the same instance, with its view and
     * listener, lasts for the life of the process.
     */
    private static YJVideoComponent sInstance;
    /**
     * Bound to the main looper, so every posted command runs on the UI thread, one after another,
     * in posting order.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by setVideoView and cleared only by the posted body of stop(). Posted commands read it
     * when they run, not when they are posted. A command posted before setVideoView therefore
     * still reaches the new view if it runs afterwards.
     */
    private OxVideoView videoView;
    /**
     * Holds at most one listener; a later addOnSuccessListener call replaces the earlier one.
     */
    private OnSuccessListener onSuccessListener;

    private YJVideoComponent() {

    }

    /**
     * Uses double-checked locking: the lock is taken only while the instance is still null, and
     * the second check inside the lock stops two racing threads from each building one.
     */
    public static YJVideoComponent shared() {
        if (sInstance == null) {
            synchronized (YJVideoComponent.class) {
                if (sInstance == null) {
                    sInstance = new YJVideoComponent();
                }
            }
        }
        return sInstance;
    }

    public OxVideoView getVideoView() {
        return this.videoView;
    }

    /**
     * Runs directly on the caller's thread, so a command already queued may see either the old
     * view or this one, depending on when it runs.
     */
    public void setVideoView(OxVideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Despite the name, this overwrites the single stored listener rather than adding to a list.
     * setVideoData's click callback reads the field on every click, so setting the listener after
     * setVideoData still takes effect.
     */
    public void addOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * Installs the click bridge and then hands the data to the view, both inside one posted task.
     * The view therefore already has its action listener before it receives any data.
     */
    public void setVideoData(final JSONObject param) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    // Each call installs a new anonymous listener on the view. Its onClick checks
                    // onSuccessListener at click time and passes the clicked JSONObject through
                    // unchanged. Clicks are silently dropped while no success listener is set.
                    videoView.setOnActionListener(new OnActionListener() {
                        @Override
                        public void onClick(JSONObject object) {
                            if (onSuccessListener != null) {
                                onSuccessListener.onSuccess(object);
                            }
                        }
                    });
                    // If videoView is null when this task runs, neither the listener nor the data
                    // is applied, and the call is lost rather than kept for a later view.
                    videoView.setVideoData(param);
                }
            }
        });
    }

    public void next() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.next();
                }
            }
        });
    }

    public void prev() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.prev();
                }
            }
        });
    }

    /**
     * The index is captured when the call is made and is passed through to the view unchanged; any
     * range check is left to OxVideoView.
     */
    public void playIndex(int index) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.playIndex(index);
                }
            }
        });
    }

    /**
     * Not posted, so the answer reflects the view's state on the caller's thread at once. Commands
     * still waiting in the Handler queue, such as enterFullScreen, have not yet taken effect.
     */
    public boolean isFull() {
        // Copies the field into a local, so the null check and the call use the same reference
        // even if stop() clears the field in between.
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.isFull();
        }
        // With no view set, for example after stop() has run, this reports not full screen.
        return false;
    }

    public void setVolume(final float volume) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setVolume(volume);
                }
            }
        });
    }

    public void setMuted(final boolean isMute) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setMuted(isMute);
                }
            }
        });
    }

    public void setSpeed(final float speed) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setSpeed(speed);
                }
            }
        });
    }

    public void exitFullScreen() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.exitFullScreen();
                }
            }
        });
    }

    public void enterFullScreen() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.enterFullScreen();
                }
            }
        });
    }

    public void start() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.start();
                }
            }
        });
    }

    public void resume() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.resume();
                }
            }
        });
    }

    public void pause() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.pause();
                }
            }
        });
    }

    /**
     * Ends playback and also detaches the view. Any commands posted later, and any queries, hit
     * the null branches until setVideoView is called again.
     */
    public void stop() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.stop();
                    // Cleared only after videoView.stop() returns, so the view finishes its own
                    // shutdown before it is released.
                    videoView = null;
                }
            }
        });
    }

    public void replay() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.replay();
                }
            }
        });
    }

    public void stopFresh() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.stopFresh();
                }
            }
        });
    }

    /**
     * Reads straight from the view without posting, so a seekTo or setVideoData still in the queue
     * is not reflected yet.
     */
    public long duration() {
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.duration();
        }
        // 0 is returned both with no view and, possibly, by a view whose media is not loaded.
        // Callers cannot tell these two cases apart from the value.
        return 0l;
    }

    /**
     * The long position is captured when the call is made and passed unchanged to the view on the
     * main thread; it is not clamped here.
     */
    public void seekTo(final long pos) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.seekTo(pos);
                }
            }
        });
    }

    /**
     * Like duration(), this reads on the caller's thread and yields 0 with no view set.
     */
    public long position() {
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.position();
        }
        return 0l;
    }

    /**
     * Calls the view directly on the calling thread instead of posting; with no view this returns
     * null.
     */
    public Bitmap screenShot() {
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.screenShot();
        }
        return null;
    }

    public void addDataAfter(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.addDataAfter(data);
                }
            }
        });
    }

    public void addDataBefore(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.addDataBefore(data);
                }
            }
        });
    }

    /**
     * Like the add methods above, this only forwards the JSONObject; its content is not checked
     * here.
     */
    public void insertDataBefore(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.insertDataBefore(data);
                }
            }
        });
    }

    /**
     * OxVideoView.addComponent declares JSONException. It is caught inside the Runnable because an
     * exception thrown there would surface on the main thread, not to the caller of addComponent.
     */
    public void addComponent(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView != null) {
                        videoView.addComponent(data);
                    }
                } catch (JSONException e) {
                    Log.e("YJVideoComponent", "addComponent", e);
                }
            }
        });
    }

    /**
     * Follows the same pattern as addComponent: a JSON error is logged and dropped on the main
     * thread.
     */
    public void addStyle(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView != null) {
                        videoView.addStyle(data);
                    }
                } catch (JSONException e) {
                    Log.e("YJVideoComponent", "addStyle", e);
                }
            }
        });
    }

    /**
     * Also catches and logs JSONException from the view. A malformed style object does not stop
     * later queued commands from running.
     */
    public void updateStyles(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView != null) {
                        videoView.updateStyles(data);
                    }
                } catch (JSONException e) {
                    Log.e("YJVideoComponent", "updateStyles", e);
                }
            }
        });
    }

    public void updateUserInfo(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.updateUserInfo(data);
                }
            }
        });
    }

    public void hongbaoAction(final int action) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hongbaoAction(action);
                }
            }
        });
    }

    /**
     * The int progress is passed through unchanged; no range is applied here.
     */
    public void setHBProgress(final int progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setHBProgress(progress);
                }
            }
        });
    }


    /**
     * This and the three live send methods below each forward one JSONObject to the view on the
     * main thread, in the order they were called.
     */
    public void sendLiveGift(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.sendLiveGift(data);
                }
            }
        });
    }

    public void sendLiveMessage(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.sendLiveMessage(data);
                }
            }
        });
    }

    public void sendLiveMembers(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.sendLiveMembers(data);
                }
            }
        });
    }

    public void sendLiveDanmaku(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.sendLiveDanmaku(data);
                }
            }
        });
    }

    /**
     * With no view, this returns a new empty JSONObject rather than null, so callers can call
     * methods such as optString on it without a null check. Changing that object affects nothing.
     */
    public JSONObject getCurrentItem() {
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.getCurrentItem();
        }
        return new JSONObject();
    }

    public void setScreenScaleType(final int scaleType) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setScreenScaleType(scaleType);
                }
            }
        });
    }

    public void closeGiftPanel() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.closeGiftPanel();
                }
            }
        });
    }

    public void showLiveControlls() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showLiveControlls();
                }
            }
        });
    }

    public void hideLiveControlls() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hideLiveControlls();
                }
            }
        });
    }

    public void updateDataAtIndex(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.updateDataAtIndex(data);
                }
            }
        });
    }

    /**
     * With no view set, this returns 1, meaning normal speed. A setSpeed still queued is not yet
     * reflected when this is called off the main thread.
     */
    public float getSpeed() {
        OxVideoView videoView = this.videoView;
        if (videoView != null) {
            return videoView.getSpeed();
        }
        return 1;
    }

    public void showSelectView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showSelectView();
                }
            }
        });
    }

    public void showDlnaView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showDlnaView();
                }
            }
        });
    }

    public void showSpeedView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showSpeedView();
                }
            }
        });
    }

    public void showDlnaControlView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showDlnaControlView();
                }
            }
        });
    }

    public void dlnaStop() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.dlnaStop();
                }
            }
        });
    }

    public void showDefinitionView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showDefinitionView();
                }
            }
        });
    }

    public void showFloatView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showFloatView();
                }
            }
        });
    }

    public void hideFloatView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hideFloatView();
                }
            }
        });
    }

    public void closeDanmaku() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.closeDanmaku();
                }
            }
        });
    }

    public void openDanmaku() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.openDanmaku();
                }
            }
        });
    }

    public void clearDanmaku() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.clearDanmaku();
                }
            }
        });
    }

    /**
     * Like the other danmaku methods, this forwards the JSONObject as it is; when no view is set
     * the data is dropped rather than buffered.
     */
    public void addDanmakuList(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.addDanmakuList(data);
                }
            }
        });
    }

    public void addDanmaku(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.addDanmaku(data);
                }
            }
        });
    }

    public void addDanmakus(final JSONObject data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.addDanmakus(data);
                }
            }
        });
    }

    /**
     * The long position goes to the view's dmSeekTo, separate from seekTo, so this call alone does
     * not move video playback here.
     */
    public void dmSeekTo(final long pos) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.dmSeekTo(pos);
                }
            }
        });
    }

    public void adSkip() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.adSkip();
                }
            }
        });
    }

    public void showVipView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showVipView();
                }
            }
        });
    }

    public void hideVipView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hideVipView();
                }
            }
        });
    }

    /**
     * The int type is passed through as it is; which values are valid is decided by OxVideoView.
     */
    public void showLabel(final int type) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.showLabel(type);
                }
            }
        });
    }

    /**
     * Paired with showLabel. Both are posted to the same queue, so a show followed by a hide for
     * the same type runs in that order.
     */
    public void hideLabel(final int type) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hideLabel(type);
                }
            }
        });
    }

}
