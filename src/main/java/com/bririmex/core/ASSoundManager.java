package com.bririmex.core;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;

/**
 * Manages all Sound Functionality
 * 
 */
public class ASSoundManager implements SoundPool.OnLoadCompleteListener{
    private static final String TAG = "SoundManager";
    /**
     * The four lists are parallel and indexed by the value loadSound returns. m_sounds holds the
     * pool sample id, or -1 until loading finishes.
     */
    private final ArrayList<Integer> m_sounds;
    /**
     * This holds the stream id of the last play, -1 when idle, or -2 when a looped play is waiting
     * for loading to finish.
     */
    private final ArrayList<Integer> m_playIds;
    /**
     * True where the stream id in m_playIds belongs to a looped play; a one-shot's id goes stale
     * once it has finished.
     */
    private final ArrayList<Boolean> m_looped;
    /**
     * These are the sample ids still loading. An entry is set to -1 once it completes, so a later
     * matching callback cannot hit it twice.
     */
    private final ArrayList<Integer> m_soundLoading;
    private final ArrayList<Float> m_volumes;

    private SoundPool m_soundPool;

    protected void createNewSoundPool()  {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        m_soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(20)
                .build();
    }

    /**
     * Default constructor
     */
    public ASSoundManager() {
        createNewSoundPool();
        m_sounds = new ArrayList<>();
        m_playIds = new ArrayList<>();
        m_looped = new ArrayList<>();
        m_soundLoading = new ArrayList<>();
        m_volumes = new ArrayList<>();
    }

    /**
     * Loads a sound from the assets folder and returns the sound id List index as return value.
     *
     * @param fileName
     *            the name of the Sound file that should be loaded. The sound files must be placed in the
     *            assets folder.
     * @return the index of the loaded sound in the internal sound list. <br>
     *         <b>-1</b> is returned when an error has occurred<br>
     *          otherwise the index is always >= 0
     */
    public int loadSound(String fileName) {
        try {
            fileName = ASCore.getAssetsName(fileName);
            if (!ASCore.assetsExists(fileName)) {
                ASCore.logE(TAG,"Can not find sound file '" + fileName + "'");
                return -1;
            } else {
                int id;
                try (AssetFileDescriptor afd = ASCore.core.m_context.getAssets().openFd(fileName)) {
                    id = m_soundPool.load(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength(),1);
                }
                // The listener is registered after load() is called. In practice callbacks arrive
                // asynchronously, but the sample id is only added to m_soundLoading afterwards.
                m_soundPool.setOnLoadCompleteListener(this);
                m_soundLoading.add(id);
                m_volumes.add(1f);
                m_sounds.add(-1);
                m_playIds.add(-1);
                m_looped.add(false);
                // The returned index is the handle for every other call. Failed loads add no
                // entry, so indexes stay dense.
                return m_sounds.size() - 1;
            }
        } catch (Exception e) {
            ASCore.logE(TAG,"Error while loading sound file '" + fileName + "'");
            return -1;
        }
    }

    /**
     * Plays the sound with the index Nr.
     *
     * @param no
     *            the index of the sound in the list that should be played.<br>
     * <p/> If the index overruns the existing sound index nothing will happen.<br>
     * Also when an error occurs while playing nothing will happen.
     */
    public void playSound(int no) {
        try {
            if (m_sounds.size() <= no || no < 0) {
                return;
            }
            int soundId = m_sounds.get(no);
            if(soundId < 0){
                return;
            }
            // Getting the user sound settings
            float actVolume = volume(no);
            // The stored gain is already scaled from 0..100. This clamps values above 100% to 1.0,
            // for example 150 gives 1.5, which becomes 1.
            float volume = (actVolume > 1) ? 1 : actVolume;
            int streamId = m_soundPool.play(soundId, volume, volume, 1, 0, 1f);
            m_playIds.set(no,streamId);
            m_looped.set(no,false);
        } catch (Exception e) {
            ASCore.logE(TAG,"Error while playing sound ");
        }
    }

    /**
     * Plays the sound with the index Nr. in a loop. If the sound is not loaded yet,
     * it is played as soon as loading has completed.
     *
     * @param no
     *            the index of the sound in the list that should be played
     */
    public void playLoopedSound(int no) {
        if (m_sounds.size() <= no || no < 0) {
            return;
        }
        // A positive stream id of a looped play means a loop is already running, so starting
        // another would stack a second stream.
        if (m_playIds.get(no) > 0 && m_looped.get(no)) {
            return;
        }
        int soundId = m_sounds.get(no);
        if(soundId < 0){
            m_playIds.set(no,-2); // play once loaded
            return;
        }
        float volume= volume(no);
        // A loop value of -1 makes SoundPool repeat the sound until it is stopped.
        int streamId=m_soundPool.play(soundId, volume, volume, 1, -1, 1f);

        m_playIds.set(no,streamId);
        m_looped.set(no,true);
    }

    void pause() {
        for (int i = 0;i< m_playIds.size();i++){
            stopSound(i);
            // This stops every stream and clears the ids, so pending -2 loop requests are dropped
            // too.
            m_playIds.set(i,-1);
        }
    }

    public void pauseSound(int no){
        if (m_sounds.size() <= no || no < 0) {
            return;
        }
        int streamId = m_playIds.get(no);
        if(streamId <= 0){
            return;
        }
        m_soundPool.pause(streamId);
        m_playIds.set(no,-1);
    }

    /**
     * Stops a sound specified by the index
     *
     * @param no
     *            index of the sound in the list
     */
    public void stopSound(int no) {
        if (m_sounds.size() <= no || no < 0) {
            return;
        }
        int streamId = m_playIds.get(no);
        if(streamId <= 0){
            return;
        }
        m_soundPool.stop(streamId);
        m_playIds.set(no,-1);
    }

    /**
     * Sets the volume for all sounds. Volume can be between 0 and 100.
     *
     * @param volume
     *            volume value to be set
     */
    public void setVolume(int volume) {
        for (int i = 0;i< m_sounds.size();i++){
            setVolume(i,volume);
        }
    }

    /**
     * Sets the volume for the specified sound. Volume can be between 0 and 100
     * <p/>
     *
     * @param sound
     *            sound which specifies which sound volume should be set
     * @param volume
     *            volume value to be set
     */
    public void setVolume(int sound, int volume) {
        if (m_sounds.size() <= sound || sound < 0) {
            return;
        }
        // The gain is stored even when the sound is not playing, so the next play uses it. For
        // example, 40 is stored as 0.4.
        m_volumes.set(sound, (float)volume / 100.0f);
        int streamId=m_playIds.get(sound);
        if(streamId <= 0){
            return;
        }
        float realvolume=volume(sound);
        m_soundPool.setVolume(streamId,realvolume,realvolume);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int id, int status) {
        // A non-zero status leaves the entry at -1 for good, so the sound can never be played.
        if(status != 0){
            ASCore.logE(TAG,"loading error Status:"+status);
            return;
        }
        for (int i = 0;i< m_soundLoading.size();i++){
            int soundID = m_soundLoading.get(i);
            if(soundID == id){
                m_soundLoading.set(i,-1);
                m_sounds.set(i,id);
                int playState = m_playIds.get(i);
                if(playState == -2){
                    // This runs a looped play that was requested before the sample was ready.
                    playLoopedSound(i);
                }
                return;
            }
        }
        ASCore.logE(TAG,"sound sample not found");
    }

    private float volume(int id){
        return Math.max(0,m_volumes.get(id));
    }

}
