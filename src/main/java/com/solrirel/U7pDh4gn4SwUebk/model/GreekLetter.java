package com.solrirel.U7pDh4gn4SwUebk.model;

import lombok.Getter;

public enum GreekLetter {

  BETA("β"), LAMBDA("λ"), THETA("θ"), PSI("ψ"), SIGMA("σ"), MU("μ");

  @Getter
  private String text;

  private GreekLetter(String text) {
    this.text = text;
  }

}
