/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.pritatec.player;
public interface IPritaTecService extends android.os.IInterface
{
  /** Default implementation for IPritaTecService. */
  public static class Default implements com.pritatec.player.IPritaTecService
  {
    @Override public boolean isRunning() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isPaused() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void promoteToForeground() throws android.os.RemoteException
    {
    }
    @Override public void promoteToForegroundWithId(int id) throws android.os.RemoteException
    {
    }
    @Override public void registerCallback(com.pritatec.player.IPritaTecCallback cb) throws android.os.RemoteException
    {
    }
    @Override public void setToken(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setUUID(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getUUID() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setConnectUrl(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setMobileBitrate(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setCacheLimit(long limit) throws android.os.RemoteException
    {
    }
    @Override public long getCacheLimit() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public void setOfflineBitrate(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setCachedBitrate(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setLiveBitrate(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setAdaptiveMode(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setLimitMobileData(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void setOfflinePlayback(java.lang.String value) throws android.os.RemoteException
    {
    }
    @Override public void load(int trackNumber, float startingPos) throws android.os.RemoteException
    {
    }
    @Override public void seek(float newPos) throws android.os.RemoteException
    {
    }
    @Override public void update(com.pritatec.player.PlayerUpdate newInfo) throws android.os.RemoteException
    {
    }
    @Override public float getVolume() throws android.os.RemoteException
    {
      return 0.0f;
    }
    @Override public void setVolume(float value) throws android.os.RemoteException
    {
    }
    @Override public void setRepeatMode(int value) throws android.os.RemoteException
    {
    }
    @Override public void stop() throws android.os.RemoteException
    {
    }
    @Override public void play(boolean value) throws android.os.RemoteException
    {
    }
    @Override public void requestAhead() throws android.os.RemoteException
    {
    }
    @Override public boolean isTrackCached(int trackNumber) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void queue(java.lang.String[] ids) throws android.os.RemoteException
    {
    }
    @Override public void stopQueue() throws android.os.RemoteException
    {
    }
    @Override public void clearCache() throws android.os.RemoteException
    {
    }
    @Override public void purgeOfflineList(java.lang.String[] ids) throws android.os.RemoteException
    {
    }
    @Override public void queueOffline(java.lang.String[] ids, java.lang.String action) throws android.os.RemoteException
    {
    }
    @Override public void stopQueueOffline() throws android.os.RemoteException
    {
    }
    @Override public long getAvailableSpace() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public long getTotalSpace() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public long getCacheUsed() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public long getOfflineStorageUsed() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public boolean[] getCachingStatus(java.lang.String[] ids) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String[] getOfflineQueue() throws android.os.RemoteException
    {
      return null;
    }
    @Override public long getCurrentBuild() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.pritatec.player.IPritaTecService
  {
    private static final java.lang.String DESCRIPTOR = "com.pritatec.player.IPritaTecService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.pritatec.player.IPritaTecService interface,
     * generating a proxy if needed.
     */
    public static com.pritatec.player.IPritaTecService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.pritatec.player.IPritaTecService))) {
        return ((com.pritatec.player.IPritaTecService)iin);
      }
      return new com.pritatec.player.IPritaTecService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_isRunning:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isRunning();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isPaused:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isPaused();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_promoteToForeground:
        {
          data.enforceInterface(descriptor);
          this.promoteToForeground();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_promoteToForegroundWithId:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.promoteToForegroundWithId(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          data.enforceInterface(descriptor);
          com.pritatec.player.IPritaTecCallback _arg0;
          _arg0 = com.pritatec.player.IPritaTecCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setToken:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setToken(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setUUID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setUUID(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getUUID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getUUID();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setConnectUrl:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setConnectUrl(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setMobileBitrate:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setMobileBitrate(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setCacheLimit:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          this.setCacheLimit(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCacheLimit:
        {
          data.enforceInterface(descriptor);
          long _result = this.getCacheLimit();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_setOfflineBitrate:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setOfflineBitrate(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setCachedBitrate:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setCachedBitrate(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setLiveBitrate:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setLiveBitrate(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setAdaptiveMode:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setAdaptiveMode(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setLimitMobileData:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setLimitMobileData(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setOfflinePlayback:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setOfflinePlayback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_load:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          float _arg1;
          _arg1 = data.readFloat();
          this.load(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_seek:
        {
          data.enforceInterface(descriptor);
          float _arg0;
          _arg0 = data.readFloat();
          this.seek(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_update:
        {
          data.enforceInterface(descriptor);
          com.pritatec.player.PlayerUpdate _arg0;
          _arg0 = new com.pritatec.player.PlayerUpdate();
          this.update(_arg0);
          reply.writeNoException();
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getVolume:
        {
          data.enforceInterface(descriptor);
          float _result = this.getVolume();
          reply.writeNoException();
          reply.writeFloat(_result);
          return true;
        }
        case TRANSACTION_setVolume:
        {
          data.enforceInterface(descriptor);
          float _arg0;
          _arg0 = data.readFloat();
          this.setVolume(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setRepeatMode:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.setRepeatMode(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop:
        {
          data.enforceInterface(descriptor);
          this.stop();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_play:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.play(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestAhead:
        {
          data.enforceInterface(descriptor);
          this.requestAhead();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isTrackCached:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _result = this.isTrackCached(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_queue:
        {
          data.enforceInterface(descriptor);
          java.lang.String[] _arg0;
          _arg0 = data.createStringArray();
          this.queue(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopQueue:
        {
          data.enforceInterface(descriptor);
          this.stopQueue();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearCache:
        {
          data.enforceInterface(descriptor);
          this.clearCache();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_purgeOfflineList:
        {
          data.enforceInterface(descriptor);
          java.lang.String[] _arg0;
          _arg0 = data.createStringArray();
          this.purgeOfflineList(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_queueOffline:
        {
          data.enforceInterface(descriptor);
          java.lang.String[] _arg0;
          _arg0 = data.createStringArray();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.queueOffline(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopQueueOffline:
        {
          data.enforceInterface(descriptor);
          this.stopQueueOffline();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getAvailableSpace:
        {
          data.enforceInterface(descriptor);
          long _result = this.getAvailableSpace();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getTotalSpace:
        {
          data.enforceInterface(descriptor);
          long _result = this.getTotalSpace();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getCacheUsed:
        {
          data.enforceInterface(descriptor);
          long _result = this.getCacheUsed();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getOfflineStorageUsed:
        {
          data.enforceInterface(descriptor);
          long _result = this.getOfflineStorageUsed();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getCachingStatus:
        {
          data.enforceInterface(descriptor);
          java.lang.String[] _arg0;
          _arg0 = data.createStringArray();
          boolean[] _result = this.getCachingStatus(_arg0);
          reply.writeNoException();
          reply.writeBooleanArray(_result);
          return true;
        }
        case TRANSACTION_getOfflineQueue:
        {
          data.enforceInterface(descriptor);
          java.lang.String[] _result = this.getOfflineQueue();
          reply.writeNoException();
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_getCurrentBuild:
        {
          data.enforceInterface(descriptor);
          long _result = this.getCurrentBuild();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.pritatec.player.IPritaTecService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean isRunning() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isRunning();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isPaused() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isPaused, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isPaused();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void promoteToForeground() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_promoteToForeground, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().promoteToForeground();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void promoteToForegroundWithId(int id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          boolean _status = mRemote.transact(Stub.TRANSACTION_promoteToForegroundWithId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().promoteToForegroundWithId(id);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerCallback(com.pritatec.player.IPritaTecCallback cb) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCallback(cb);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setToken(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setToken, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setToken(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setUUID(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUUID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setUUID(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getUUID() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUUID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getUUID();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setConnectUrl(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setConnectUrl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setConnectUrl(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setMobileBitrate(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setMobileBitrate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setMobileBitrate(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setCacheLimit(long limit) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(limit);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setCacheLimit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setCacheLimit(limit);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public long getCacheLimit() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCacheLimit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCacheLimit();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setOfflineBitrate(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setOfflineBitrate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setOfflineBitrate(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setCachedBitrate(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setCachedBitrate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setCachedBitrate(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setLiveBitrate(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setLiveBitrate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setLiveBitrate(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setAdaptiveMode(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setAdaptiveMode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setAdaptiveMode(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setLimitMobileData(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setLimitMobileData, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setLimitMobileData(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setOfflinePlayback(java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setOfflinePlayback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setOfflinePlayback(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void load(int trackNumber, float startingPos) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(trackNumber);
          _data.writeFloat(startingPos);
          boolean _status = mRemote.transact(Stub.TRANSACTION_load, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().load(trackNumber, startingPos);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void seek(float newPos) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeFloat(newPos);
          boolean _status = mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().seek(newPos);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void update(com.pritatec.player.PlayerUpdate newInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().update(newInfo);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            newInfo.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public float getVolume() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        float _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVolume, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getVolume();
          }
          _reply.readException();
          _result = _reply.readFloat();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setVolume(float value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeFloat(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setVolume(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setRepeatMode(int value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(value);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setRepeatMode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setRepeatMode(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stop() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stop();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void play(boolean value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((value)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().play(value);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestAhead() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestAhead, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestAhead();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isTrackCached(int trackNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(trackNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isTrackCached, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isTrackCached(trackNumber);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void queue(java.lang.String[] ids) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringArray(ids);
          boolean _status = mRemote.transact(Stub.TRANSACTION_queue, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().queue(ids);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopQueue() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopQueue, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopQueue();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clearCache() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearCache();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void purgeOfflineList(java.lang.String[] ids) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringArray(ids);
          boolean _status = mRemote.transact(Stub.TRANSACTION_purgeOfflineList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().purgeOfflineList(ids);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void queueOffline(java.lang.String[] ids, java.lang.String action) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringArray(ids);
          _data.writeString(action);
          boolean _status = mRemote.transact(Stub.TRANSACTION_queueOffline, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().queueOffline(ids, action);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopQueueOffline() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopQueueOffline, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopQueueOffline();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public long getAvailableSpace() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAvailableSpace, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAvailableSpace();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getTotalSpace() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getTotalSpace, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getTotalSpace();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getCacheUsed() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCacheUsed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCacheUsed();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getOfflineStorageUsed() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getOfflineStorageUsed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getOfflineStorageUsed();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean[] getCachingStatus(java.lang.String[] ids) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringArray(ids);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCachingStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCachingStatus(ids);
          }
          _reply.readException();
          _result = _reply.createBooleanArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String[] getOfflineQueue() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getOfflineQueue, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getOfflineQueue();
          }
          _reply.readException();
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getCurrentBuild() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentBuild, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCurrentBuild();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static com.pritatec.player.IPritaTecService sDefaultImpl;
    }
    static final int TRANSACTION_isRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_isPaused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_promoteToForeground = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_promoteToForegroundWithId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_setUUID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getUUID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_setConnectUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_setMobileBitrate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_setCacheLimit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_getCacheLimit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_setOfflineBitrate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_setCachedBitrate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setLiveBitrate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_setAdaptiveMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_setLimitMobileData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_setOfflinePlayback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_load = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_seek = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_update = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_getVolume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_setVolume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_setRepeatMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_play = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_requestAhead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    static final int TRANSACTION_isTrackCached = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    static final int TRANSACTION_queue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
    static final int TRANSACTION_stopQueue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
    static final int TRANSACTION_clearCache = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
    static final int TRANSACTION_purgeOfflineList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
    static final int TRANSACTION_queueOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
    static final int TRANSACTION_stopQueueOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
    static final int TRANSACTION_getAvailableSpace = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
    static final int TRANSACTION_getTotalSpace = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
    static final int TRANSACTION_getCacheUsed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
    static final int TRANSACTION_getOfflineStorageUsed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
    static final int TRANSACTION_getCachingStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
    static final int TRANSACTION_getOfflineQueue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
    static final int TRANSACTION_getCurrentBuild = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
    public static boolean setDefaultImpl(com.pritatec.player.IPritaTecService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.pritatec.player.IPritaTecService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public boolean isRunning() throws android.os.RemoteException;
  public boolean isPaused() throws android.os.RemoteException;
  public void promoteToForeground() throws android.os.RemoteException;
  public void promoteToForegroundWithId(int id) throws android.os.RemoteException;
  public void registerCallback(com.pritatec.player.IPritaTecCallback cb) throws android.os.RemoteException;
  public void setToken(java.lang.String value) throws android.os.RemoteException;
  public void setUUID(java.lang.String value) throws android.os.RemoteException;
  public java.lang.String getUUID() throws android.os.RemoteException;
  public void setConnectUrl(java.lang.String value) throws android.os.RemoteException;
  public void setMobileBitrate(java.lang.String value) throws android.os.RemoteException;
  public void setCacheLimit(long limit) throws android.os.RemoteException;
  public long getCacheLimit() throws android.os.RemoteException;
  public void setOfflineBitrate(java.lang.String value) throws android.os.RemoteException;
  public void setCachedBitrate(java.lang.String value) throws android.os.RemoteException;
  public void setLiveBitrate(java.lang.String value) throws android.os.RemoteException;
  public void setAdaptiveMode(java.lang.String value) throws android.os.RemoteException;
  public void setLimitMobileData(java.lang.String value) throws android.os.RemoteException;
  public void setOfflinePlayback(java.lang.String value) throws android.os.RemoteException;
  public void load(int trackNumber, float startingPos) throws android.os.RemoteException;
  public void seek(float newPos) throws android.os.RemoteException;
  public void update(com.pritatec.player.PlayerUpdate newInfo) throws android.os.RemoteException;
  public float getVolume() throws android.os.RemoteException;
  public void setVolume(float value) throws android.os.RemoteException;
  public void setRepeatMode(int value) throws android.os.RemoteException;
  public void stop() throws android.os.RemoteException;
  public void play(boolean value) throws android.os.RemoteException;
  public void requestAhead() throws android.os.RemoteException;
  public boolean isTrackCached(int trackNumber) throws android.os.RemoteException;
  public void queue(java.lang.String[] ids) throws android.os.RemoteException;
  public void stopQueue() throws android.os.RemoteException;
  public void clearCache() throws android.os.RemoteException;
  public void purgeOfflineList(java.lang.String[] ids) throws android.os.RemoteException;
  public void queueOffline(java.lang.String[] ids, java.lang.String action) throws android.os.RemoteException;
  public void stopQueueOffline() throws android.os.RemoteException;
  public long getAvailableSpace() throws android.os.RemoteException;
  public long getTotalSpace() throws android.os.RemoteException;
  public long getCacheUsed() throws android.os.RemoteException;
  public long getOfflineStorageUsed() throws android.os.RemoteException;
  public boolean[] getCachingStatus(java.lang.String[] ids) throws android.os.RemoteException;
  public java.lang.String[] getOfflineQueue() throws android.os.RemoteException;
  public long getCurrentBuild() throws android.os.RemoteException;
}
