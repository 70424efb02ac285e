/*
 * Plays MIDI resources through a fixed pair of Player slots, with nowPlayerID marking the one slot
 * treated as current. loadPlayer must fill a slot before play uses it. play stops any other
 * current slot, then sets the loop count, start position and stored volume before starting. stop
 * and setVolume act only on the current slot.
 */
package syrara;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放系统
 *
 */
public final class MidiPlayer 
{

    /**
     * 构造函数
     * @param kinds - 未使用，播放器的数量固定为2
     */
    public MidiPlayer(int kinds) 
    {
        players = new Player[2];
    }

    /**
     * 检查索引是否合格
     * @param index
     * @throws Exception
     */
    private void checkIndex(int index) throws Exception 
    {
        if (players == null) 
        {
            throw new NullPointerException();
        }

        if ((index < 0) || (index >= players.length)) 
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }
    
    /**
     * 加载指定索引的播放器
     * @param index
     *      索引
     * @param midi
     *      音乐的名称
     * @throws Exception
     */
    public final void loadPlayer(int index, String midi) throws Exception 
    {
        checkIndex(index);
        // Reloading a slot closes and drops its old Player first; nowPlayerID is not reset here.
        if (players[index] != null) 
        {
            players[index].close();
            players[index] = null;
            System.gc();
        }
        
        InputStream midiStream = getClass().getResourceAsStream(midi);
        players[index] = Manager.createPlayer(midiStream, "audio/midi");
        // A missing resource makes getResourceAsStream return null, and createPlayer then throws.
        // Prefetching acquires resources now so a later start is quicker.
        players[index].prefetch();
    }
    
    /**
     * 停止当前播放的音乐
     * @throws Exception
     */
    public final void stop() throws Exception 
    {
        
        // -1 means no slot is current, so stopping with nothing playing does nothing.
        if (nowPlayerID == -1) 
        {
            return;
        }

        checkIndex(nowPlayerID);
        // A current slot left null still clears the tracking state, so the next play starts from
        // the beginning.
        if (players[nowPlayerID] == null) 
        {
            nowPlayerID = -1;
            resumeTime = -1;
            return;
        }

        if (players[nowPlayerID].getState() == Player.STARTED) 
        {
            players[nowPlayerID].stop();
        }

        nowPlayerID = -1;
        resumeTime = -1;
    }
    
    /**
     * 播放指定的音乐
     * @param index
     *      播放器的索引
     * @param repeat
     *      重复播放的次数
     * @throws Exception
     */
    public final void play(int index, int repeat) throws Exception 
    {
        // 如果音效未开，则不播放
        if (!mustVoice) 
        {
            return;
        }

        checkIndex(index);
        // setLoopCount rejects 0, so a repeat of 0 returns before reaching it. A repeat of -1
        // loops without end.
        if (repeat == 0) 
        {
            return;
        }

        if (players[index] == null) 
        {
            throw new NullPointerException();
        }

        // 如果要播放的MIDI就是当前正在播放的MIDI
        if (index == nowPlayerID) 
        {

            // A current, running track restarts from 0 with the new loop count. If it is current
            // but not running, control falls through to the general path below.
            if (players[index].getState() == Player.STARTED) 
            {
                players[index].stop();
                players[index].setMediaTime(0);
                players[index].setLoopCount(repeat);
                VolumeControl vc =
                        (VolumeControl) (players[index]).getControl("VolumeControl");
                vc.setLevel(volumeData);
                players[index].start();
                return;
            }
        } 
        // 要播放的MIDI不是当前正在播放
        else 
        {
            // stop also resets resumeTime to -1, so the new track starts from 0.
            stop();    // 停止当前MIDI播放
        }

        players[index].setLoopCount(repeat);
        if (resumeTime == -1) 
        {
            players[index].setMediaTime(0);
        } 
        else 
        {
            players[index].setMediaTime(resumeTime);
        }

        VolumeControl vc =
                (VolumeControl) (players[index]).getControl("VolumeControl");
        vc.setLevel(volumeData);

        players[index].start();
        // The started slot becomes current, and any resume position is used up.
        nowPlayerID = index;
        resumeTime = -1;
    }
    
    /**
     * 设音量， 音量值域为：[0,100]
     * <br>如果音量小于0，则重取为0
     * <br>如果音量大于100，则重取为100
     * <br>设置后，假如有音乐在播放，会立即生效
     * @param vol
     *      音量大小
     * @throws Exception
     */
    public final void setVolume(int vol) throws Exception 
    {
        // Example: -5 becomes 0, 130 becomes 100 and 40 stays 40. The value is stored even when
        // nothing plays, so the next play uses it.
        if (vol < 0) 
        {
            vol = 0;
        }
        if (vol > 100) 
        {
            vol = 100;
        }

        volumeData = vol;

        if (nowPlayerID == -1) 
        {
            return;
        }

        checkIndex(nowPlayerID);
        if (players[nowPlayerID] == null) 
        {
            return;
        }

        // A current player that has not started is not updated here; play applies the stored level
        // before starting it.
        if (players[nowPlayerID].getState() == Player.STARTED) 
        {
            VolumeControl vc =
                    (VolumeControl) (players[nowPlayerID]).getControl("VolumeControl");
            vc.setLevel(vol);
        }
    }
    // 声音播放信息
    private Player[] players = null;
    private int nowPlayerID = -1;
    /**
     * Level from 0 to 100, applied through VolumeControl on every start.
     */
    private int volumeData = 50;
    private long resumeTime = -1;

    /**
     * 设置是否开声音 
     * mustVoice ： true：开声音   false：关声音
     */
    private boolean mustVoice = true;
}
