// Stand-in for Vungle's AdConfig (play options; the code passes none).
package com.vungle.warren;

public class AdConfig {
}
