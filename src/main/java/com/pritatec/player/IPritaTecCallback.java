/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.pritatec.player;
public interface IPritaTecCallback extends android.os.IInterface
{
  /** Default implementation for IPritaTecCallback. */
  public static class Default implements com.pritatec.player.IPritaTecCallback
  {
    @Override public void onUpdate(com.pritatec.player.PlayerUpdate info) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.pritatec.player.IPritaTecCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.pritatec.player.IPritaTecCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.pritatec.player.IPritaTecCallback interface,
     * generating a proxy if needed.
     */
    public static com.pritatec.player.IPritaTecCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.pritatec.player.IPritaTecCallback))) {
        return ((com.pritatec.player.IPritaTecCallback)iin);
      }
      return new com.pritatec.player.IPritaTecCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onUpdate:
        {
          data.enforceInterface(descriptor);
          com.pritatec.player.PlayerUpdate _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.pritatec.player.PlayerUpdate.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onUpdate(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.pritatec.player.IPritaTecCallback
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
      @Override public void onUpdate(com.pritatec.player.PlayerUpdate info) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((info!=null)) {
            _data.writeInt(1);
            info.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onUpdate(info);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.pritatec.player.IPritaTecCallback sDefaultImpl;
    }
    static final int TRANSACTION_onUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.pritatec.player.IPritaTecCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.pritatec.player.IPritaTecCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onUpdate(com.pritatec.player.PlayerUpdate info) throws android.os.RemoteException;
}
