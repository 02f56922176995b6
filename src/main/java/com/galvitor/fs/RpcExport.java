package com.galvitor.fs;

/**
 * One entry of the program table: a program and the ID remote sites call it by.
 */
public class RpcExport {
  int programId;
  RpcProgram program;

  /**
   * Neither argument is checked; each is kept exactly as given.
   */
  public RpcExport(int programId, RpcProgram program) {
    this.programId = programId;
    this.program = program;
  }

  public int getProgramId() {
    return programId;
  }

  public RpcProgram getProgram() {
    return program;
  }
}
