/*
 * Shared static stack of Activity objects; it stays null until assigned.
 */
package app.card.animation;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity管理类，用来管理Activity类
 */
public class ActivityStack {

    public static Stack<Activity> activities;

}
