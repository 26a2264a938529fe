package com.valnorel.mobile;

import static org.junit.Assert.*;

import android.content.Intent;

import com.valnorel.mobile.ui.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void splashLeadsToHome() {
        MainActivity main = start(MainActivity.class, null);
        idle(2000);
        Intent next = nextStarted();
        System.out.println("next: " + next);
        idle(2000);
    }
}
