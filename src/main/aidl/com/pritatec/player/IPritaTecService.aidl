package com.pritatec.player;

import com.pritatec.player.IPritaTecCallback;
import com.pritatec.player.PlayerUpdate;

interface IPritaTecService {
    boolean isRunning();
    boolean isPaused();
    void promoteToForeground();
    void promoteToForegroundWithId(int id);
    void registerCallback(IPritaTecCallback cb);
    void setToken(String value);
    void setUUID(String value);
    String getUUID();
    void setConnectUrl(String value);
    void setMobileBitrate(String value);
    void setCacheLimit(long limit);
    long getCacheLimit();
    void setOfflineBitrate(String value);
    void setCachedBitrate(String value);
    void setLiveBitrate(String value);
    void setAdaptiveMode(String value);
    void setLimitMobileData(String value);
    void setOfflinePlayback(String value);
    void load(int trackNumber, float startingPos);
    void seek(float newPos);
    void update(out PlayerUpdate newInfo);
    float getVolume();
    void setVolume(float value);
    void setRepeatMode(int value);
    void stop();
    void play(boolean value);
    void requestAhead();
    boolean isTrackCached(int trackNumber);
    void queue(in String[] ids);
    void stopQueue();
    void clearCache();
    void purgeOfflineList(in String[] ids);
    void queueOffline(in String[] ids, String action);
    void stopQueueOffline();
    long getAvailableSpace();
    long getTotalSpace();
    long getCacheUsed();
    long getOfflineStorageUsed();
    boolean[] getCachingStatus(in String[] ids);
    String[] getOfflineQueue();
    long getCurrentBuild();
}
