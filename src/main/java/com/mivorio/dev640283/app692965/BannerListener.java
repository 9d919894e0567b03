package com.mivorio.dev640283.app692965;

/** Listener type of AbstractSlideBanner's field; nothing is called on it. */
interface BannerListener {
}
