package com.solrirel.license.client;

/**
 * An element of an estimated model that results are labelled by: a construct or an indicator.
 */
public interface Model {
}
