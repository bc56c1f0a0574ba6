package com.pritatec.player;

parcelable PlayerUpdate;
