package com.elbetec.praxis_app.core.services;

/**
 * A service the factory can make; none of this app's screens calls it yet.
 */
public class CryptoService {
}
