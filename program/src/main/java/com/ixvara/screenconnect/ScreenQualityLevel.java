/*
 * Declares three screen quality levels, whose ordinals run from Low to High.
 */
package com.ixvara.screenconnect;

public enum ScreenQualityLevel
{
    Low,
    Medium,
    High
}
