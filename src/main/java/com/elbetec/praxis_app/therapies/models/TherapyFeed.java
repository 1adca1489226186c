package com.elbetec.praxis_app.therapies.models;

/**
 * A service the factory can make; none of this app's screens calls it yet.
 */
public class TherapyFeed {
}
