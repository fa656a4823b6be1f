/*
 * Plain data holder with the same nesting as the JSON that CdInfoObject parses: a status and a
 * list of entries, each with three search strings and a list of results. Each result carries its
 * own artist list and song list, and each song carries its own artist list. There is no logic:
 * every field is private, with a getter and a setter that store and return the given object. Its
 * field names are spelled exactly as the keys CdInfoObject reads, apart from status, which that
 * parser never reads.
 */
package com.evrenia.explanation;

import java.util.List;

public class AlbumsInforResponse {

    /**
     * Defaults to 0 until set; no value is checked or interpreted here.
     */
    private int status;
    /**
     * Null until setData runs. The getter hands back that same list, so changes made through it
     * are seen by every holder.
     */
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One entry of data: three search_ strings and a results list. The class is static, so it can
     * be created without an outer instance.
     */
    public static class DataBean {

        /**
         * The three search_ fields are only carried here; nothing in this class ties them to the
         * results list.
         */
        private String search_kcd;
        private String search_album;
        private String search_artist;
        /**
         * Null until set, so callers must check for null before iterating.
         */
        private List<ResultsBean> results;

        public String getSearch_kcd() {
            return search_kcd;
        }

        public void setSearch_kcd(String search_kcd) {
            this.search_kcd = search_kcd;
        }

        public String getSearch_album() {
            return search_album;
        }

        public void setSearch_album(String search_album) {
            this.search_album = search_album;
        }

        public String getSearch_artist() {
            return search_artist;
        }

        public void setSearch_artist(String search_artist) {
            this.search_artist = search_artist;
        }

        /**
         * Returns the stored list itself, not a copy, so a caller adding to it changes this
         * object.
         */
        public List<ResultsBean> getResults() {
            return results;
        }

        public void setResults(List<ResultsBean> results) {
            this.results = results;
        }

        /**
         * One result: five strings, three ints that stay 0 when never set, and two lists, artists
         * and songs, each null until set.
         */
        public static class ResultsBean {

            /**
             * Same key name as SongsBean.kcd; the two are separate fields, and no link between
             * them is enforced.
             */
            private String kcd;
            private String titlenm;
            private String titlenmk;
            /**
             * Kept as an unparsed string; CdInfoObject stores the same key in a field named
             * released.
             */
            private String releasedt;
            private int albumflg;
            private int kumisu;
            private int ltdflg;
            private String shinpucomment;
            /**
             * Result-level artists use ArtistsBean, which has no actnm, while song-level artists
             * use ArtistBean.
             */
            private List<ArtistsBean> artists;
            private List<SongsBean> songs;

            public String getKcd() {
                return kcd;
            }

            public void setKcd(String kcd) {
                this.kcd = kcd;
            }

            public String getTitlenm() {
                return titlenm;
            }

            public void setTitlenm(String titlenm) {
                this.titlenm = titlenm;
            }

            public String getTitlenmk() {
                return titlenmk;
            }

            public void setTitlenmk(String titlenmk) {
                this.titlenmk = titlenmk;
            }

            public String getReleasedt() {
                return releasedt;
            }

            public void setReleasedt(String releasedt) {
                this.releasedt = releasedt;
            }

            public int getAlbumflg() {
                return albumflg;
            }

            public void setAlbumflg(int albumflg) {
                this.albumflg = albumflg;
            }

            public int getKumisu() {
                return kumisu;
            }

            public void setKumisu(int kumisu) {
                this.kumisu = kumisu;
            }

            public int getLtdflg() {
                return ltdflg;
            }

            public void setLtdflg(int ltdflg) {
                this.ltdflg = ltdflg;
            }

            public String getShinpucomment() {
                return shinpucomment;
            }

            public void setShinpucomment(String shinpucomment) {
                this.shinpucomment = shinpucomment;
            }

            public List<ArtistsBean> getArtists() {
                return artists;
            }

            public void setArtists(List<ArtistsBean> artists) {
                this.artists = artists;
            }

            public List<SongsBean> getSongs() {
                return songs;
            }

            /**
             * Replacing the list drops the old reference. Null is accepted and makes getSongs
             * return null.
             */
            public void setSongs(List<SongsBean> songs) {
                this.songs = songs;
            }

            /**
             * One song: four strings, two ints that stay 0 when never set, and its own artist
             * list.
             */
            public static class SongsBean {

                private String kcd;
                /**
                 * No range check; any int passed to the setter is kept, including 0 and negatives.
                 */
                private int discno;
                private int trackno;
                private String songnm;
                private String songnmk;
                private String comment;
                /**
                 * The name is singular to match the key artist that CdInfoObject reads for songs,
                 * unlike the artists field one level up.
                 */
                private List<ArtistBean> artist;

                public String getKcd() {
                    return kcd;
                }

                public void setKcd(String kcd) {
                    this.kcd = kcd;
                }

                public int getDiscno() {
                    return discno;
                }

                public void setDiscno(int discno) {
                    this.discno = discno;
                }

                public int getTrackno() {
                    return trackno;
                }

                public void setTrackno(int trackno) {
                    this.trackno = trackno;
                }

                public String getSongnm() {
                    return songnm;
                }

                public void setSongnm(String songnm) {
                    this.songnm = songnm;
                }

                public String getSongnmk() {
                    return songnmk;
                }

                public void setSongnmk(String songnmk) {
                    this.songnmk = songnmk;
                }

                public String getComment() {
                    return comment;
                }

                public void setComment(String comment) {
                    this.comment = comment;
                }

                public List<ArtistBean> getArtist() {
                    return artist;
                }

                public void setArtist(List<ArtistBean> artist) {
                    this.artist = artist;
                }

                /**
                 * Song-level artist: the same five strings as ArtistsBean plus actnm, six in all.
                 */
                public static class ArtistBean {

                    private String namecd;
                    private String namenm;
                    private String namenmk;
                    private String namenme;
                    private String profile;
                    private String actnm;

                    public String getNamecd() {
                        return namecd;
                    }

                    public void setNamecd(String namecd) {
                        this.namecd = namecd;
                    }

                    public String getNamenm() {
                        return namenm;
                    }

                    public void setNamenm(String namenm) {
                        this.namenm = namenm;
                    }

                    public String getNamenmk() {
                        return namenmk;
                    }

                    public void setNamenmk(String namenmk) {
                        this.namenmk = namenmk;
                    }

                    public String getNamenme() {
                        return namenme;
                    }

                    public void setNamenme(String namenme) {
                        this.namenme = namenme;
                    }

                    /**
                     * Getter and setter for actnm, the one field that ArtistsBean lacks.
                     */
                    public String getActnm() {
                        return actnm;
                    }

                    public void setActnm(String actnm) {
                        this.actnm = actnm;
                    }

                    public String getProfile() {
                        return profile;
                    }

                    public void setProfile(String profile) {
                        this.profile = profile;
                    }

                }
            }

            /**
             * Result-level artist with five strings and no actnm. It is kept separate from
             * ArtistBean even though their shared fields match.
             */
            public static class ArtistsBean {

                private String namecd;
                private String namenm;
                private String namenmk;
                private String namenme;
                private String profile;

                public String getNamecd() {
                    return namecd;
                }

                public void setNamecd(String namecd) {
                    this.namecd = namecd;
                }

                public String getNamenm() {
                    return namenm;
                }

                public void setNamenm(String namenm) {
                    this.namenm = namenm;
                }

                public String getNamenmk() {
                    return namenmk;
                }

                public void setNamenmk(String namenmk) {
                    this.namenmk = namenmk;
                }

                public String getNamenme() {
                    return namenme;
                }

                public void setNamenme(String namenme) {
                    this.namenme = namenme;
                }

                public String getProfile() {
                    return profile;
                }

                public void setProfile(String profile) {
                    this.profile = profile;
                }

            }
        }
    }
}
