package com.ixtefen.android.vodka.network;

import java.util.EnumSet;
import java.util.Set;

import timber.log.Timber;

/**
 * WebSocket signaling state machine.
 *
 * State transitions:
 * <pre>
 * DISCONNECTED → CONNECTING → AUTHENTICATING → READY → JOINING → JOINED
 *      ↑                                                            │
 *      └────────────────────────────────────────────────────────────┘
 * </pre>
 * Every state except DISCONNECTED may also fall back to DISCONNECTED or move to CLOSED.
 */
public enum SignalingState {
  /** Initial state or after disconnection */
  DISCONNECTED,

  /** WebSocket connection attempt in progress */
  CONNECTING,

  /** Connected, waiting for authentication */
  AUTHENTICATING,

  /** Authentication complete */
  READY,

  /** Join request sent, waiting for response */
  JOINING,

  /** Successfully joined channel */
  JOINED,

  /** Terminal state, no further transitions allowed */
  CLOSED;

  private static final String TAG = "SignalingState";

  /** Valid transitions when starting from DISCONNECTED */
  private static final Set<SignalingState> VALID_FROM_DISCONNECTED = EnumSet.of(
    CONNECTING
  );

  /** Valid transitions when starting from CONNECTING */
  private static final Set<SignalingState> VALID_FROM_CONNECTING = EnumSet.of(
    AUTHENTICATING,
    DISCONNECTED,
    CLOSED
  );

  /** Valid transitions when starting from AUTHENTICATING */
  private static final Set<SignalingState> VALID_FROM_AUTHENTICATING = EnumSet.of(
    READY,
    DISCONNECTED,
    CLOSED
  );

  /** Valid transitions when starting from READY */
  private static final Set<SignalingState> VALID_FROM_READY = EnumSet.of(
    JOINING,
    DISCONNECTED,
    CLOSED
  );

  /** Valid transitions when starting from JOINING */
  private static final Set<SignalingState> VALID_FROM_JOINING = EnumSet.of(
    JOINED,
    DISCONNECTED,
    CLOSED
  );

  /** Valid transitions when starting from JOINED */
  private static final Set<SignalingState> VALID_FROM_JOINED = EnumSet.of(
    DISCONNECTED,
    CLOSED
  );

  /**
   * Checks if transition to the target state is valid from current state.
   *
   * @param target Target state to check
   * @return true if transition is valid, false otherwise
   */
  public boolean canTransitionTo(SignalingState target) {
    // A transition to the same state is rejected, DISCONNECTED may only move to CONNECTING (not
    // CLOSED), and a null target gives false.
    switch (this) {
      case DISCONNECTED:
        return VALID_FROM_DISCONNECTED.contains(target);
      case CONNECTING:
        return VALID_FROM_CONNECTING.contains(target);
      case AUTHENTICATING:
        return VALID_FROM_AUTHENTICATING.contains(target);
      case READY:
        return VALID_FROM_READY.contains(target);
      case JOINING:
        return VALID_FROM_JOINING.contains(target);
      case JOINED:
        return VALID_FROM_JOINED.contains(target);
      case CLOSED:
        // CLOSED is a terminal state, no transitions allowed
        return false;
      // Unreachable for the declared constants, but the method still has to return a value.
      default:
        return false;
    }
  }

  /**
   * Checks if the state indicates active signaling (listening for events).
   * Returns true for all states except DISCONNECTED and CLOSED.
   *
   * @return true unless DISCONNECTED or CLOSED
   */
  public boolean isListening() {
    return this != DISCONNECTED && this != CLOSED;
  }

  /**
   * Checks if the state indicates ready for sending requests.
   *
   * @return true if in READY state or beyond, except CLOSED
   */
  public boolean isReady() {
    // Relies on declaration order, with CLOSED (declared after JOINED) left out; reordering the
    // constants changes this result.
    return this != CLOSED && this.compareTo(READY) >= 0;
  }

  /**
   * Checks if the state indicates fully joined to a channel.
   *
   * @return true if in JOINED state or beyond, except CLOSED
   */
  public boolean isJoined() {
    // Also order-based, and CLOSED is left out here too.
    return this != CLOSED && this.compareTo(JOINED) >= 0;
  }

  /**
   * Checks if currently in a join flow (JOINING or JOINED).
   *
   * @return true if in JOINING or JOINED state
   */
  public boolean isInJoinFlow() {
    return this == JOINING || this == JOINED;
  }

  /**
   * Attempts to transition to the target state.
   * Logs a warning if the transition is invalid.
   *
   * @param current Current state
   * @param target Target state
   * @return Target state if valid, otherwise current state (unchanged)
   */
  public static SignalingState transitionTo(SignalingState current, SignalingState target) {
    // An invalid move returns the current state instead of throwing, so callers must store the
    // returned value.
    if (current.canTransitionTo(target)) {
      Timber.tag(TAG).d("State transition: %s -> %s", current, target);
      return target;
    } else {
      Timber.tag(TAG).w("Invalid state transition: %s -> %s, staying in %s", current, target, current);
      return current;
    }
  }
}
