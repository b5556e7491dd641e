package com.elnobex.alex.hoyer;

/**
 * The views' styleable attribute arrays.
 */
final class ViewAttrs
{
  static final class Styleable
  {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
