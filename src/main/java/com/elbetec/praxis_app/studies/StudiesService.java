package com.elbetec.praxis_app.studies;

/**
 * A service the factory can make; none of this app's screens calls it yet.
 */
public class StudiesService {
}
