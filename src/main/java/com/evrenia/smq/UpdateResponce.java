package com.evrenia.smq;

/** The relay's reply to Update: the room the playing is shared in. */
public class UpdateResponce extends SmqResponce {
}
