/*
 * Each constant's exact, case-sensitive name is the value it stands for.
 */
package com.calbeza.eurotaxi.enums;

/**
 * Screens a push message can ask for in the "activity" extra; the constant name is the extra's
 * value.
 */
public enum FragmentType {
    twitter_fragment
}
