package it.lannorio.pinewebview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
