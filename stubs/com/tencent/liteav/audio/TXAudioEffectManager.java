// Stand-in for Tencent TRTC's audio effect manager (com.tencent.liteav.audio.TXAudioEffectManager):
// the voice effects and capture volume of its engine's microphone, and background music.
// Music plays an existing file. Its length is the file's size at an assumed 128 kbit/s, that is
// 16 bytes per ms. A play runs from startTimeMS to endTimeMS (to the file's end when endTimeMS is
// 0 or beyond it), then loopCount more times, at the speed rate, and pauses, resumes, seeks and
// stops as told. Its observer gets onStart (a negative errCode when the file is missing), then
// onPlayProgress every 500 ms of play, then onComplete, later on the main looper of the engine's
// device.
package com.tencent.liteav.audio;

import android.os.SystemClock;

import com.tencent.cloud.Device;
import com.tencent.trtc.TRTCCloud;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class TXAudioEffectManager {

    public enum TXVoiceReverbType { OFF, KTV, SMALL_ROOM, BIG_HALL, DEEP, LOUD, METALLIC, MAGNETIC }

    public enum TXVoiceChangerType {
        OFF, CHILD, GIRL, UNCLE, HEAVY_METAL, COLD, FOREIGNER, BEAST, FATSO, ELECTRIC, MACHINE, ETHEREAL
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    public static class AudioMusicParam {
        public int id;
        public String path;
        public boolean publish;
        public boolean isShortFile;
        public int loopCount;
        public long startTimeMS;
        public long endTimeMS;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public static final int ERR_MUSIC_FILE = -4001;
    private static final long BYTES_PER_MS = 16;
    private static final long PROGRESS_MS = 500;

    private final TRTCCloud mCloud;
    private final String mDevice;
    /**
     * The ear monitor, voice effects, pitch and music volumes are only stored in this stub; the
     * real manager applies them to the sound.
     */
    private boolean mEarMonitor;
    private int mEarMonitorVolume = 100;
    private TXVoiceReverbType mReverb = TXVoiceReverbType.OFF;
    private TXVoiceChangerType mChanger = TXVoiceChangerType.OFF;
    private int mAllMusicVolume = 100;
    private final Map<Integer, TXMusicPlayObserver> mObservers = new HashMap<>();
    private final Map<Integer, Music> mMusic = new HashMap<>();
    private final Map<Integer, Float> mSpeed = new HashMap<>();
    private final Map<Integer, Float> mPitch = new HashMap<>();
    private final Map<Integer, Integer> mPublishVolume = new HashMap<>();
    private final Map<Integer, Integer> mPlayoutVolume = new HashMap<>();

    /** A music being played: pos is its position at the uptime mark (mark -1 while paused). */
    private static final class Music {
        final int id;
        final long start;
        final long end;
        final long duration;
        int loopsLeft;
        long pos;
        long mark = SystemClock.uptimeMillis();
        int gen;

        Music(AudioMusicParam param, long duration) {
            this.id = param.id;
            this.duration = duration;
            this.start = Math.max(0, param.startTimeMS);
            this.end = param.endTimeMS > 0 && param.endTimeMS < duration ? param.endTimeMS : duration;
            this.loopsLeft = param.loopCount;
            this.pos = start;
        }
    }

    public TXAudioEffectManager(TRTCCloud cloud, String device) {
        mCloud = cloud;
        mDevice = device;
    }

    public void enableVoiceEarMonitor(boolean enable) {
        mEarMonitor = enable;
    }

    public void setVoiceEarMonitorVolume(int volume) {
        mEarMonitorVolume = volume;
    }

    public void setVoiceReverbType(TXVoiceReverbType type) {
        mReverb = type;
    }

    public void setVoiceChangerType(TXVoiceChangerType type) {
        mChanger = type;
    }

    /** The engine's microphone volume, as TRTCCloud.setAudioCaptureVolume. */
    public void setVoiceCaptureVolume(int volume) {
        mCloud.setAudioCaptureVolume(volume);
    }

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        if (observer == null) {
            mObservers.remove(id);
        } else {
            mObservers.put(id, observer);
        }
    }

    public boolean startPlayMusic(AudioMusicParam param) {
        stopPlayMusic(param.id);
        long duration = getMusicDurationInMS(param.path);
        if (duration < 0) {
            notify(param.id, o -> o.onStart(param.id, ERR_MUSIC_FILE));
            return false;
        }
        Music music = new Music(param, duration);
        mMusic.put(param.id, music);
        notify(param.id, o -> o.onStart(param.id, 0));
        schedule(music);
        return true;
    }

    public void stopPlayMusic(int id) {
        Music music = mMusic.remove(id);
        if (music != null) {
            music.gen++;
        }
    }

    public void pausePlayMusic(int id) {
        Music music = mMusic.get(id);
        if (music != null && music.mark >= 0) {
            rebase(music);
            music.mark = -1;
            music.gen++;
        }
    }

    public void resumePlayMusic(int id) {
        Music music = mMusic.get(id);
        if (music != null && music.mark < 0) {
            music.mark = SystemClock.uptimeMillis();
            schedule(music);
        }
    }

    public void setMusicPublishVolume(int id, int volume) {
        mPublishVolume.put(id, volume);
    }

    public void setMusicPlayoutVolume(int id, int volume) {
        mPlayoutVolume.put(id, volume);
    }

    public void setAllMusicVolume(int volume) {
        mAllMusicVolume = volume;
        mPublishVolume.clear();
        mPlayoutVolume.clear();
    }

    public void setMusicPitch(int id, float pitch) {
        mPitch.put(id, pitch);
    }

    public void setMusicSpeedRate(int id, float speedRate) {
        Music music = mMusic.get(id);
        if (music != null) {
            rebase(music);
        }
        mSpeed.put(id, speedRate);
        if (music != null && music.mark >= 0) {
            schedule(music);
        }
    }

    /** The position in the file, -1 when the id is not playing. */
    public long getMusicCurrentPosInMS(int id) {
        Music music = mMusic.get(id);
        return music == null ? -1 : position(music);
    }

    public void seekMusicToPosInMS(int id, int pts) {
        Music music = mMusic.get(id);
        if (music == null) {
            return;
        }
        rebase(music);
        music.pos = Math.max(0, pts);
        if (music.mark >= 0) {
            schedule(music);
        }
    }

    /** The file's length in ms, -1 when there is no such file. */
    public long getMusicDurationInMS(String path) {
        File file = path == null ? null : new File(path);
        return file == null || !file.isFile() ? -1 : file.length() / BYTES_PER_MS;
    }

    private float speed(int id) {
        Float speed = mSpeed.get(id);
        return speed == null ? 1f : speed;
    }

    private long position(Music music) {
        long played = music.mark < 0 ? 0 : (long) ((SystemClock.uptimeMillis() - music.mark) * speed(music.id));
        return Math.min(music.end, music.pos + played);
    }

    private void rebase(Music music) {
        music.pos = position(music);
        if (music.mark >= 0) {
            music.mark = SystemClock.uptimeMillis();
        }
    }

    /** The next progress report, or the end of the play if that comes first. */
    private void schedule(final Music music) {
        final int gen = ++music.gen;
        float speed = speed(music.id);
        long delay = PROGRESS_MS;
        if (speed > 0) {
            delay = Math.max(1, Math.min(PROGRESS_MS, (long) Math.ceil((music.end - music.pos) / speed)));
        }
        Device.postDelayed(mDevice, () -> {
            if (mMusic.get(music.id) == music && music.gen == gen) {
                tick(music);
            }
        }, delay);
    }

    private void tick(Music music) {
        rebase(music);
        final int id = music.id;
        if (music.pos < music.end) {
            final long pos = music.pos;
            notify(id, o -> o.onPlayProgress(id, pos, music.duration));
        } else if (music.loopsLeft > 0) {
            music.loopsLeft--;
            music.pos = music.start;
        } else {
            mMusic.remove(id);
            notify(id, o -> o.onComplete(id, 0));
            return;
        }
        schedule(music);
    }

    private void notify(final int id, final Consumer<TXMusicPlayObserver> event) {
        Device.post(mDevice, () -> {
            TXMusicPlayObserver observer = mObservers.get(id);
            if (observer != null) {
                event.accept(observer);
            }
        });
    }
}
