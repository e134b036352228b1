package com.mivorio.dev842139.app984112;

/**
 * Stand-in for the push-service library's Application base class, which no registry serves. It is
 * a plain Application and nothing more.
 */
public class AirBopApplication extends android.app.Application {
}
