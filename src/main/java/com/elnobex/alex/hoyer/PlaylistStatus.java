/*
 * Names the running, success, stale, missing, failed and cancelled stages of loading, expanding
 * and saving a playlist.
 */
package com.elnobex.alex.hoyer;

/**
 * The stored state of Audio271328_PlaylistManager's last job.
 */
enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
