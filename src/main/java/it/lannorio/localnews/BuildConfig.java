package it.lannorio.localnews;

public final class BuildConfig {
}
