package com.evrenia.tv.models;

/** A video entry of a VideoRow. */
public class VideoCard extends Card {
}
