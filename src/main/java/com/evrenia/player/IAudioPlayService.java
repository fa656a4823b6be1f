/*
 * Defines a Binder interface for controlling an audio player from another process, with a Stub
 * that the service side extends and a Proxy that clients call. A client turns an IBinder into an
 * IAudioPlayService through Stub.asInterface. Each Proxy method writes the interface token and its
 * arguments into a Parcel and sends them under a fixed transaction code. Stub.onTransact checks
 * the token, reads the arguments in the same order and calls the matching method. Playback
 * commands and callback registration are one-way with no reply. List, mode and query calls wait
 * for a reply that starts with an exception marker, followed by any result.
 */
package com.evrenia.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method can throw RemoteException because a call may cross a process boundary, and the
 * binder on the other end can die between calls.
 */
public interface IAudioPlayService extends IInterface {

	/**
	 * Both callback methods are sent one-way, so the caller gets no confirmation that the service
	 * accepted or removed the callback.
	 */
	void registerCallback(IAudioPlayCallback callback) throws RemoteException;
	void unregisterCallback(IAudioPlayCallback callback) throws RemoteException;

	/**
	 * The list is sent first, then the subtitle, then the index; Stub.onTransact reads them back
	 * in exactly this order.
	 */
	void SetPlayList(List<AudioPlayItem> list, String subtitle, int index) throws RemoteException;
	void SelectMusic(int index) throws RemoteException;
	void DeleteMusic(String url) throws RemoteException;

	/**
	 * These transport commands, along with Seek, Close and remoteLinkOff, are all one-way. The
	 * caller returns before the service acts, and any exception the service throws is not reported
	 * back.
	 */
	void Play() throws RemoteException;
	void Pause() throws RemoteException;
	void Stop() throws RemoteException;
	void TogglePlay() throws RemoteException;
	
	void Next() throws RemoteException;
	void Prev() throws RemoteException;
	void Seek(int pos) throws RemoteException;

	void FF() throws RemoteException;
	void REW() throws RemoteException;

	void Close() throws RemoteException;
	void remoteLinkOff() throws RemoteException;
	
	/**
	 * The setters and getters for shuffle and repeat are two-way calls, so a setter returns only
	 * after the service has handled it.
	 */
	void SetShuffleMode(boolean mode) throws RemoteException;
	boolean GetShuffleMode() throws RemoteException;

	void SetRepeatMode(int mode) throws RemoteException;
	int GetRepeatMode() throws RemoteException;

	/**
	 * GetInfo may return null, and GetJacket may return a null array; both cases are encoded
	 * explicitly on the wire.
	 */
	AudioPlayInfo GetInfo() throws RemoteException;
	byte[] GetJacket() throws RemoteException;

	boolean IsSafe(int index) throws RemoteException;
	
	/**
	 * Service implementations extend this class and implement the interface methods. Incoming
	 * transactions are decoded in onTransact and dispatched to those methods.
	 */
	public static abstract class Stub extends Binder implements IAudioPlayService {
		/**
		 * Serves as the interface token. Each Proxy call writes it first, and enforceInterface on
		 * the Stub side rejects a parcel whose token differs.
		 */
		private static final String DESCRIPTOR = "com.evrenia.player.IAudioPlayService";
		/**
		 * Codes are FIRST_CALL_TRANSACTION plus a running offset, so the two sides only agree if
		 * both use the same numbering. Inserting a method in the middle shifts every later code.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_SetPlayList = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_SelectMusic = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_DeleteMusic = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_Play = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_Pause = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_Stop = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_TogglePlay = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_Next = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_Prev = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_Seek = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_FF = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_REW = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_Close = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_remoteLinkOff = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_SetShuffleMode = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_GetShuffleMode = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_SetRepeatMode = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_GetRepeatMode = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_GetInfo = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_GetJacket = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_IsSafe = (IBinder.FIRST_CALL_TRANSACTION + 22);
        
		/**
		 * Attaching this object under DESCRIPTOR lets queryLocalInterface find it when a client in
		 * the same process calls asInterface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. It returns the local object when the binder belongs to
		 * this process, and otherwise returns a Proxy that marshals each call.
		 */
		public static IAudioPlayService asInterface(IBinder binder) {
			if ((binder == null)) {
				return null;
			}

			// A non-null match means the service lives in this process. Calls then go straight to
			// the object, without parcels, so one-way calls run synchronously on the caller's
			// thread.
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (((iInterface != null) && iInterface instanceof IAudioPlayService)) {
				return ((IAudioPlayService) iInterface);
			}
			return new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code handled here. Unknown codes go to Binder.onTransact, which
		 * returns false for codes it does not recognise.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the standard descriptor query that Binder uses to report which interface a
			// remote object implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// Throws SecurityException if the incoming token is not DESCRIPTOR, so a parcel
				// meant for another interface never reaches registerCallback.
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a raw binder and is wrapped back into an
				// IAudioPlayCallback before being handed to the implementation.
				registerCallback(IAudioPlayCallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(IAudioPlayCallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			}
			case TRANSACTION_SetPlayList: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the Proxy's write order: typed list, string, int. Reading
				// in any other order would misinterpret the bytes.
				SetPlayList(data.createTypedArrayList(AudioPlayItem.CREATOR), data.readString(), data.readInt());
				// The Proxy calls readException on this reply, so this marker must be written
				// before any result value.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_SelectMusic: {
				data.enforceInterface(DESCRIPTOR);
				SelectMusic(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_DeleteMusic: {
				data.enforceInterface(DESCRIPTOR);
				DeleteMusic(data.readString());
				reply.writeNoException();
				return true;
			}
			// One-way codes get no reply parcel from the Proxy, so these cases write nothing to
			// reply, not even an exception marker.
			case TRANSACTION_Play: {
				data.enforceInterface(DESCRIPTOR);
				Play();
				return true;
			}
			case TRANSACTION_Pause: {
				data.enforceInterface(DESCRIPTOR);
				Pause();
				return true;
			}
			case TRANSACTION_Stop: {
				data.enforceInterface(DESCRIPTOR);
				Stop();
				return true;
			}
			case TRANSACTION_TogglePlay: {
				data.enforceInterface(DESCRIPTOR);
				TogglePlay();
				return true;
			}
			case TRANSACTION_Next: {
				data.enforceInterface(DESCRIPTOR);
				Next();
				return true;
			}
			case TRANSACTION_Prev: {
				data.enforceInterface(DESCRIPTOR);
				Prev();
				return true;
			}
			case TRANSACTION_Seek: {
				data.enforceInterface(DESCRIPTOR);
				Seek(data.readInt());
				return true;
			}
			case TRANSACTION_FF: {
				data.enforceInterface(DESCRIPTOR);
				FF();
				return true;
			}
			case TRANSACTION_REW: {
				data.enforceInterface(DESCRIPTOR);
				REW();
				return true;
			}
			case TRANSACTION_Close: {
				data.enforceInterface(DESCRIPTOR);
				Close();
				return true;
			}
			case TRANSACTION_remoteLinkOff: {
				data.enforceInterface(DESCRIPTOR);
				remoteLinkOff();
				return true;
			}
			case TRANSACTION_SetShuffleMode: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints. Any nonzero value is taken as true, matching the
				// Proxy's 1 for true and 0 for false.
				SetShuffleMode(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_GetShuffleMode: {
				data.enforceInterface(DESCRIPTOR);
				boolean _value = GetShuffleMode();
				reply.writeNoException();
				// Encodes the result as 1 or 0 after the no-exception marker; the Proxy reads it
				// with readInt() != 0.
				reply.writeInt((_value ? 1 : 0));
				return true;
			}
			case TRANSACTION_SetRepeatMode: {
				data.enforceInterface(DESCRIPTOR);
				SetRepeatMode(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_GetRepeatMode: {
				data.enforceInterface(DESCRIPTOR);
				int _value = GetRepeatMode();
				reply.writeNoException();
				reply.writeInt(_value);
				return true;
			}
			case TRANSACTION_GetInfo: {
				data.enforceInterface(DESCRIPTOR);
				AudioPlayInfo _v = GetInfo();
				reply.writeNoException();
				// A leading int flags whether an object follows: 1 means AudioPlayInfo data is
				// next, 0 means the caller will receive null.
				if ((_v != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks this write as a method result, not as an
					// argument.
					_v.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_GetJacket: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _value = GetJacket();
				reply.writeNoException();
				// writeByteArray also accepts null, writing a length of -1, which createByteArray
				// on the Proxy turns back into null.
				reply.writeByteArray(_value);
				return true;
			}
			case TRANSACTION_IsSafe: {
				data.enforceInterface(DESCRIPTOR);
				boolean _value = IsSafe(data.readInt());
				reply.writeNoException();
				reply.writeInt((_value ? 1 : 0));
				return true;
			}
			}

			// Handles system transactions not listed above, such as dump and ping requests.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used only when the service is in another process. mRemote is the only state, and each
		 * call gets its own Parcel objects, so calls share nothing between them.
		 */
		private static class Proxy implements IAudioPlayService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Returns the remote binder, not this object, so passing the proxy onward hands over
			 * the original service reference.
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

	     	public void registerCallback(IAudioPlayCallback callback) throws RemoteException {
	            Parcel data = Parcel.obtain();

	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                // A null callback is sent as a null binder rather than causing an exception
	                // here.
	                data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
	            	// FLAG_ONEWAY with a null reply parcel makes transact return without waiting
	            	// for the service to run registerCallback.
	            	mRemote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY);
	            }
	            finally {
	                // Recycling in finally returns the parcel to the pool even when transact
	                // throws.
	                data.recycle();
	            }
	        }

	    	public void unregisterCallback(IAudioPlayCallback callback) throws RemoteException {
	            Parcel data = Parcel.obtain();
	            
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
	                mRemote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
	            }
	            finally {
	                data.recycle();
	            }
	        }

	          public void SetPlayList(List<AudioPlayItem> list, String subtitle, int index) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                // writeTypedList writes the element count and then each item through its
		                // own writeToParcel. A null list is written as a count of -1.
		                data.writeTypedList(list);
		                data.writeString(subtitle);
		                data.writeInt(index);
		                // Flag 0 makes this a blocking call, so the thread waits until the service
		                // has finished SetPlayList and filled in the reply.
		                mRemote.transact(Stub.TRANSACTION_SetPlayList, data, reply, 0);
		                // Rethrows on this side any supported exception that the service recorded
		                // in the reply, before the method returns normally.
		                reply.readException();
	              }
	              finally {
	                  // Both parcels come from Parcel.obtain and are released in finally, on
	                  // success and on every exception path.
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public void SelectMusic(int index) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                data.writeInt(index);
		                mRemote.transact(Stub.TRANSACTION_SelectMusic, data, reply, 0);
		                reply.readException();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public void DeleteMusic(String url) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                data.writeString(url);
		                mRemote.transact(Stub.TRANSACTION_DeleteMusic, data, reply, 0);
		                reply.readException();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public void Play() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                // Only the interface token is sent, since Play carries no arguments.
		                // Failures inside the service do not reach this caller.
		                mRemote.transact(Stub.TRANSACTION_Play, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void Pause() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_Pause, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void Stop() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_Stop, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void TogglePlay() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_TogglePlay, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void Next() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_Next, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void Prev() throws RemoteException {
	            Parcel data = Parcel.obtain();
	            try {
	                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_Prev, data, null, FLAG_ONEWAY);
	              }
	            finally {
	                  data.recycle();
	              }
	        	}

	          public void Seek(int pos) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
	                  data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                // The position is passed as a plain int with no conversion, so its unit is
		                // whatever the service's Seek expects.
		                data.writeInt(pos);
			            mRemote.transact(Stub.TRANSACTION_Seek, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void FF() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_FF, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void REW() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_REW, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void Close() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_Close, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void remoteLinkOff() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_remoteLinkOff, data, null, FLAG_ONEWAY);
	                }
	              finally {
	                    data.recycle();
	                }
	            }

	          public void SetShuffleMode(boolean mode) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                // Encodes the flag as 1 or 0, which the Stub decodes with readInt() != 0.
		                data.writeInt((mode ? 1 : 0));
		                mRemote.transact(Stub.TRANSACTION_SetShuffleMode, data, reply, 0);
		                reply.readException();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public boolean GetShuffleMode() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_GetShuffleMode, data, reply, 0);
		                reply.readException();
		                // The result is read only after readException, matching the Stub writing
		                // the marker before the value.
		                return reply.readInt() != 0;
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public void SetRepeatMode(int mode) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                data.writeInt(mode);
		                mRemote.transact(Stub.TRANSACTION_SetRepeatMode, data, reply, 0);
		                reply.readException();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public int GetRepeatMode() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_GetRepeatMode, data, reply, 0);
		                reply.readException();
		                return reply.readInt();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public AudioPlayInfo GetInfo() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_GetInfo, data, reply, 0);
		                reply.readException();
		                AudioPlayInfo _v;
		                // A 0 flag means the service returned null, and no AudioPlayInfo bytes
		                // follow; otherwise CREATOR rebuilds a new object from the reply.
		                if ((reply.readInt() != 0)) {
		                	_v = AudioPlayInfo.CREATOR.createFromParcel(reply);
		                }
		                else {
		                	_v = null;
	                    }
		                return _v;
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public byte[] GetJacket() throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                mRemote.transact(Stub.TRANSACTION_GetJacket, data, reply, 0);
		                reply.readException();
		                // Returns a new array holding the service's bytes, or null when the
		                // service returned null.
		                return reply.createByteArray();
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

	          public boolean IsSafe(int index) throws RemoteException {
	              Parcel data = Parcel.obtain();
	              Parcel reply = Parcel.obtain();
	              try {
		                data.writeInterfaceToken(IAudioPlayService.Stub.DESCRIPTOR);
		                // The index is passed as is, and the result comes back as 1 or 0 and is
		                // decoded with readInt() != 0.
		                data.writeInt(index);
		                mRemote.transact(Stub.TRANSACTION_IsSafe, data, reply, 0);
		                reply.readException();
		                return reply.readInt() != 0;
	              }
	              finally {
	                  reply.recycle();
	                  data.recycle();
	              }
	          }

		};
	};
};
