package com.calroren.mycamera3.ui.start;

import c.b.a.q.a_2;

/**
 * Declares no members of its own, so all behaviour comes from the superclass.
 */
public class CameraModule extends a_2 {
}
