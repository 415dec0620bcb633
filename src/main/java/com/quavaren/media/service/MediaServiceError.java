/*
 * Carries a playback error across process boundaries inside the playback state's extras. It holds
 * a message, the cause as text, and an optional snapshot of the network taken when the error
 * happened. Both the error and its nested NetworkSnapshot implement Parcelable. Each writes its
 * fields in a fixed order that its Parcel constructor reads back in the same order.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The error published under the playback state's "error" extra: what went wrong, its cause and
 * the network's state at that moment.
 */
public class MediaServiceError implements Parcelable {
    private final String _message;
    // The cause is carried as its description, since a Throwable need not be parcelable.
    private final String _cause;
    private final NetworkSnapshot _networkSnapshot;

    public MediaServiceError(String message, @Nullable Throwable cause, @Nullable NetworkSnapshot networkSnapshot) {
        _message = message;
        // A Throwable's toString gives its class name and message, for example
        // "java.io.IOException: timeout".
        _cause = cause != null ? cause.toString() : null;
        _networkSnapshot = networkSnapshot;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Changing one method without the
     * other garbles every later field.
     */
    protected MediaServiceError(Parcel in) {
        _message = in.readString();
        _cause = in.readString();
        // The class loader lets Android find the nested snapshot's CREATOR while unparcelling.
        _networkSnapshot = in.readParcelable(NetworkSnapshot.class.getClassLoader());
    }

    public String getMessage() {
        return _message;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaServiceError[message=" + _message + ", cause=" + _cause + ", network=" + _networkSnapshot + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_message);
        dest.writeString(_cause);
        // Null is allowed here, and readParcelable then returns null.
        dest.writeParcelable(_networkSnapshot, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        @Override
        public MediaServiceError createFromParcel(Parcel in) {
            return new MediaServiceError(in);
        }

        @Override
        public MediaServiceError[] newArray(int size) {
            return new MediaServiceError[size];
        }
    };

    /**
     * The active network's state when the snapshot was taken.
     */
    public static class NetworkSnapshot implements Parcelable {
        private final long _time;
        private final boolean _hasActiveNetwork;
        private final boolean _internet;
        private final boolean _validated;
        private final boolean _wifi;
        private final boolean _cellular;
        private final boolean _metered;

        /**
         * Reads the network state once, at construction, from the ConnectivityManager that is
         * passed in.
         */
        public NetworkSnapshot(ConnectivityManager connectivityManager) {
            _time = System.currentTimeMillis();
            Network network = connectivityManager.getActiveNetwork();
            // With no active network, capabilities is null, so every capability and transport flag
            // below is false.
            NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
            _hasActiveNetwork = network != null;
            _internet = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            _validated = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            _wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            _cellular = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Taken from ConnectivityManager directly rather than from the capabilities above.
            _metered = connectivityManager.isActiveNetworkMetered();
        }

        protected NetworkSnapshot(Parcel in) {
            _time = in.readLong();
            // The six flags travel as one boolean array, whose length and order must match the
            // array that writeToParcel builds.
            boolean[] flags = new boolean[6];
            in.readBooleanArray(flags);
            // Index 0 is the active-network flag and index 5 is metered, mirroring the write
            // order.
            _hasActiveNetwork = flags[0];
            _internet = flags[1];
            _validated = flags[2];
            _wifi = flags[3];
            _cellular = flags[4];
            _metered = flags[5];
        }

        @NonNull
        @Override
        public String toString() {
            return "NetworkSnapshot[time=" + _time + ", activeNetwork=" + _hasActiveNetwork + ", internet=" + _internet
                    + ", validated=" + _validated + ", wifi=" + _wifi + ", cellular=" + _cellular + ", metered=" + _metered + "]";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(_time);
            // The write order is: active network, internet, validated, wifi, cellular, metered.
            dest.writeBooleanArray(new boolean[]{_hasActiveNetwork, _internet, _validated, _wifi, _cellular, _metered});
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            @Override
            public NetworkSnapshot createFromParcel(Parcel in) {
                return new NetworkSnapshot(in);
            }

            @Override
            public NetworkSnapshot[] newArray(int size) {
                return new NetworkSnapshot[size];
            }
        };
    }
}
