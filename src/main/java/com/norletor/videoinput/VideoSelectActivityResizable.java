package com.norletor.videoinput;

/**
 * Resizable alias of VideoSelectActivity.
 */
public class VideoSelectActivityResizable extends VideoSelectActivity {}
