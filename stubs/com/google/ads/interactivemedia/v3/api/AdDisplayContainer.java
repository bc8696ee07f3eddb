// Stand-in for the IMA ad SDK, which the registries here do not serve: just what the extension calls.
package com.google.ads.interactivemedia.v3.api;

public class AdDisplayContainer {
    AdDisplayContainer() {
    }
}
