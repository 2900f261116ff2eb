package com.solrirel.O3sOAYLwfUS10mr.graph;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Point in a matrix, given by its x and y coordinates.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class MatrixPoint {
 int x;
 int y;

 public boolean isDiagonal() {
  return x == y;
 }

 public MatrixPoint transpose() {
  return new MatrixPoint(y, x);
}

 public boolean isAt(int col, int row) {
  return x == col && y == row;
 }

 public boolean coincidesWith(MatrixPoint other) {
  return x == other.getX() && y == other.getY();
 }
}
