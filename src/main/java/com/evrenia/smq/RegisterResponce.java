package com.evrenia.smq;

/** The relay's reply to Register: the room the playing is shared in. */
public class RegisterResponce extends SmqResponce {
}
