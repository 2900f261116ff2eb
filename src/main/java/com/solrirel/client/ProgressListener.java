package com.solrirel.client;

public interface ProgressListener 
{
	boolean isCancelled();
	void onProgress(long progress, long total);
	void onStep(long progress, long total);
	void onFinished();
	
	public static class NoOpProgressListener implements ProgressListener
	{

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void onProgress(long progress, long total) {
		}

		@Override
		public void onStep(long progress, long total) {
		}

		@Override
		public void onFinished() {
		}
		
	}
}
