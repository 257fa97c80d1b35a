globalThis.TA310Bundled = true;
