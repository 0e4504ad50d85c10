package com.mivorio.dev137436.app223365;

/**
 * The owner that an ActivityRanker is made for; the ranker uses none of its members.
 */
final class ServiceHost {
}
