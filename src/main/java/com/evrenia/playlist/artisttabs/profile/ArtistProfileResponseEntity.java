/*
 * Holds an artist profile response: the status inherited from BaseResponseEntity plus the
 * ArtistProfile list in data, which the no-argument constructor leaves null until set.
 */
package com.evrenia.playlist.artisttabs.profile;

import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;
import com.evrenia.playlist.artisttabs.Entity.BaseResponseEntity;

import java.util.List;

public class ArtistProfileResponseEntity extends BaseResponseEntity {
    public List<ArtistProfile> data;

    public ArtistProfileResponseEntity() {
    }

    public ArtistProfileResponseEntity(List<ArtistProfile> data, int status) {

        this.data = data;
        // Assigns the status field inherited from BaseResponseEntity.
        this.status = status;
    }

    public List<ArtistProfile> getData() {
        return data;
    }

    public void setData(List<ArtistProfile> data) {
        this.data = data;
    }
}
