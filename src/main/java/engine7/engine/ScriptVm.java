package engine7.engine;

import engine7.common.HashMap;
import engine7.common.ObjQueue;
import engine7.common.ObjVector;
import engine7.engine.detail.DataTable;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.NameIndex;
import engine7.engine.detail.ScriptObj;
import engine7.extend.Log;

/**
 * Stack-based virtual machine for scripts.
 */
public final class ScriptVm {

    // control flags
    public static int 		  opCount;
    public static int 		  nextPriority;
    public static int 		  initFrames;
    public static int 		  initStack;
    public static int 		  initVars;
    public static int		  priorityLimit;
    public static int 		  depth;

    // cache
    public static MemoryCache resCache;
    
    // globals
    public static HashMap 	  globals;
    public  static ObjVector  typeNames;

    // threads
    public static ScriptVm   current;
    public static ObjVector  running;
    public static ObjVector  pending;

    // pools
    public static ScriptVm[] pool;
    public static ScriptObj[][] argPools;
    public static ScriptObj[] retPool;
    public static ScriptObj  argBuf[];

    // scratch
    public static ScriptVm   marker;
    public static StringBuffer buf;
    public static ObjQueue   deferred;
    public static ScriptObj  undef;

    public static int 		  freedBytes;

    public ObjVector  children;
    public ObjVector  owners;
    public ScriptVm   parent;
    public CallFrame[]   frames;
    public String[] strs;
    public int[]    nums;
    public short[]  code;
    public ScriptObj[] vars;
    public int 		varBase;
    public ScriptObj[] stack;
    public int frameTop;
    public int sp;
    public int pc;
    public int priority;
    public int sleepTicks;
    public int memSize;
    public String   name;
    public boolean  background;
    public boolean  started;
    public boolean  alive;
    public boolean  suspended;
    public ScriptObj retVal;
    public ObjVector nameStack;
    public ObjVector callers;
    public HashMap   funcs;
    public HashMap   scope;
    public ScriptDispatcher host;
    public Func      func;

    static {
	resCache = new MemoryCache(1024 * 1024, 2 * 1024 * 1024);
	MemoryManager.register(resCache);
        globals  = new HashMap(128);
	typeNames = new ObjVector();
	running = new ObjVector();
	pending = new ObjVector();

        /* background scripts */
	pool = new ScriptVm[7];
	argPools = new ScriptObj[pool.length][];
	retPool  = new ScriptObj[9];
	for(int idx = 0; idx < pool.length; idx++) {
	    // Pooled background VMs serve invoke, one for each nesting depth.
	    pool[idx] = new ScriptVm(null, 16, 32, 128);
	    pool[idx].background = true;
	    // Nine argument slots per depth, enough for the highest single-digit arity of 8 that the
	    // pool VMs pass through dispatch.
	    final ScriptObj[] argv = new ScriptObj[9];
	    for(int jdx = 0; jdx < argv.length; jdx++) { argv[jdx] = new ScriptObj(); }
	    argPools[idx] = argv;
	    retPool[idx] = new ScriptObj();
	}

	// args
	argBuf = new ScriptObj[9];
	for(int idx = 0; idx < argBuf.length; idx++) { argBuf[idx] = new ScriptObj(); }

	depth = 0;
	marker = new ScriptVm(null, 0, 0, 0);
	undef = new ScriptObj();
	buf = new StringBuffer();
	deferred = new ObjQueue();
	priorityLimit = 50;
    }

    //
    // Inner classes
    //

    public final class CallFrame {
	public Func   func;
	public int pc;
	public int varBase;
	public int stackBase;

	public void setFrame(Func func, int pc, int varBase, int stackBase) {
	    this.func = func;
	    this.pc = pc;
	    this.varBase = varBase;
	    this.stackBase = stackBase;
	}
    }

    public final class Func {
	public String script;
        public String label;
	public String  strs[];
	public int nums[];
	public short   code[];
	public boolean library;

	public Func(String script, String label, String strs[], int nums[], short code[], boolean library) {
	    this.script = script;
            this.label = label;
	    this.strs = strs;
	    this.nums = nums;
	    this.code = code;
	    this.library = library;
	}
    }

    //
    // API
    //

    /**
     * Get the global variable
     * @param name variable name
     * @return variable object
     */
    public static ScriptObj getGlobal(final String name) {
	return getVar(globals, name);
    }

    /**
     * Remove the global variable
     * @param name variable name
     */
    public static void removeGlobal(final String name) {
	removeVar(globals, name);
    }

    /**
     * Set the global variable
     * @param name variable name
     * @param obj value
     */
    public static void putGlobal(final String name, final ScriptObj obj) {
	setVar(globals, name, obj);
    }

    /**
     * Spawn a new VM
     * @param host dispatcher
     * @param frames number of call frames
     * @param stack stack depth
     * @param vars number of variables
     * @param background true if background task
     */
    public static ScriptVm spawn(final ScriptDispatcher host, final int frames, final int stack, final int vars, final boolean background) {
	final  ScriptVm  vm = new ScriptVm(host, frames, stack, vars);
	if (!background) {
	    running.append(vm);
	    vm.priority = 50;
	}
	return vm;
    }

    /**
     * Flush the resource cache
     */
    public static void flushCache() {
	resCache.clear();
    }

    /**
     * Get the call stack list
     */
    public static ObjVector getCallStack() {
	return current.nameStack;
    }

    /**
     * Get the number of running tasks
     */
    public static int activeCount() {
	return running.size();
    }

    /**
     * Run all tasks
     */
    public static boolean tickAll() {
	final long freeBefore = Runtime.getRuntime().freeMemory();
	ScriptVm vm;
	opCount = 0;
	// Tasks queued during the last pass join running in priority order before any task runs.
	if (pending.size() > 0) {
	    for(int idx = 0; idx < pending.size(); idx++) {
		insertByPriority((ScriptVm)pending.get(idx));
	    }
	    pending.clear();
	}
	/* run active tasks */
	for(int idx = 0; idx < running.size(); idx++) {
	    vm = (ScriptVm)running.get(idx);
	    // Forks compare against the priority of the task that is running, through priorityLimit.
	    priorityLimit = vm.priority;
	    if (!vm.alive) {
		// Steps back so that the entry shifted into this slot is not skipped.
		running.remove(idx--);
	    } else if (vm.started && !vm.suspended) {
		current = vm;
		if (vm.execute()) {
		    vm.terminate();
		}
		// sleepTicks counts down only after a pass in which the task was run.
		if (vm.sleepTicks > 0) { vm.sleepTicks--; }
	    }
	}
	// This is free memory before the pass minus free memory after it, so it is negative when
	// memory was reclaimed during the pass.
	freedBytes = (int)(freeBefore - Runtime.getRuntime().freeMemory());
	return(0 == running.size());
    }

    /**
     * Kill all tasks
     */
    public static void reinitialize() {
	/* clear wait queue */
	for(int idx = 0; idx < pending.size(); idx++) {
	    final ScriptVm vm = (ScriptVm)pending.get(idx);
	    if (vm.alive) { vm.terminate(); }
	}
	pending.clear();
	/* clear active queue */
	for(int idx = 0; idx < running.size(); idx++) {
	    final ScriptVm vm = (ScriptVm)running.get(idx);
	    if (vm.alive) { vm.terminate(); }
	}
	running.clear();
    }

    /**
     * Get the number of instructions that executed last
     * time.
     */ 
    public static int getOpCount() { return opCount; }

    /**
     * @param name script name
     * @return true if a running task has functions from the script
     */
    public static boolean isScriptInUse(String name) {
	for(int idx = 0; idx < running.size(); idx++) {
	    final HashMap.HashIterator it = ((ScriptVm)running.get(idx)).funcs.values();
	    while(it.hasNext()) {
		// Compares the script name recorded in each Func, not the function label.
		if (((Func)it.next()).script.equals(name)) { return true; }
	    }
	}
	return false;
    }
    
    //
    // Script commands
    //

    /**
     * Constructor
     * @param host dispatcher
     * @param depth call stack
     * @param size stack size
     * @param vars number variables
     */
    public ScriptVm(ScriptDispatcher host, int depth, int size, int vars) {
	this.retVal = new ScriptObj();
	this.nameStack = new ObjVector();
	this.callers = new ObjVector();
	this.funcs = new HashMap(256);
	this.scope = new HashMap(128);
	this.children = new ObjVector();
	this.owners = new ObjVector();
	setup(host, depth, size, vars);
    }

    /**
     * Setup new thread
     * @param host dispatcher
     * @param depth call stack
     * @param size stack size
     * @param vars number of variables
     */
    public final void setup(ScriptDispatcher host, int depth, int size, int vars) {
	this.host = host;
        this.alive = true;
	/* allocate frames */
	this.frames = new CallFrame[Math.max(depth, 16)];
	for(int idx = 0; idx < this.frames.length; idx++) {
	    this.frames[idx] = new CallFrame();
	}
	/* allocate vars */
	this.vars = new ScriptObj[Math.max(vars, 64)];
	for(int idx = 0; idx < this.vars.length; idx++) {
	    this.vars[idx] = new ScriptObj();
	}
	/* allocate stack */
	this.stack = new ScriptObj[Math.max(size, 32)];
	for(int idx = 0; idx < this.stack.length; idx++) {
	    this.stack[idx] = new ScriptObj();
	}
	// Estimated footprint in bytes. With the minimum of 64 vars this is 24 × 96 + 1024 = 3328.
	this.memSize = 24 * (32 + this.vars.length) + 1024;
	MemoryManager.reserve(memSize);
    }

    /**
     * @return true if running thread
     */
    public boolean canRun() {
	final ScriptVm vm;
	if (background && RenderController.isScriptActive()) {
	    if (RenderController.getActiveObj() == this) {
		// A background VM defers to the active render object, and it cannot defer to itself.
		throw new RuntimeException("same thread");
	    } else {
		return RenderController.getActiveObj().canRun();
	    }
	} else if (owners.size() == 0) {
	    return true;
	} else {
	    // With owners present, only the last owner and its descendants may run.
	    vm = (ScriptVm)owners.getLast();
	}
	if (vm == this) { return true; }
	ScriptVm parent = this.parent;
	while(parent != null) {
	    if (parent == vm) { return true; }
	    parent = parent.parent;
	}
	return false;
    }

    /**
     * @return true if executing
     */
    public boolean isAlive() {
	return alive;
    }

    /**
     * @param func call function
     * @param param parameters
     */
    public final void callFunction(String func, ScriptObj param[]) {
	// Only a VM that has not yet run can start. The marker in callers bounds the unwinding done by
	// the top-level return.
	if (0 == pc) {
	    enter(func);
	    pushArgs(argCount(func), param);
	    nameStack.appendLast("Script " + name);
	    nameStack.appendLast(func);
	    callers.appendLast(marker);
	    started = true;
	}
    }

    public final void enter(String func) {
	final Func  f = (Func) funcs.get(func);
        if (null == f) {
            throw new ErrorCodeException(2, "Invalid function " + func);
        }
	this.func = f;
	// Entering resets all frames, the stack and the locals window.
	varBase = 0;
	strs = f.strs;
	nums = f.nums;
	code = f.code;
	frameTop = 0;
        sp = 0;
	pc = 0;
    }

    public final void pushArgs(int argc, ScriptObj param[]) {
	for(int idx = 0; idx < argc; idx++) { stack[sp++].set(param[idx]); }
    }

    public final int argCount(String func) {
	// The arity is the last character of the name as a digit, so "Main_0" takes 0 arguments. Only
	// 0 to 9 can be expressed.
	return func.charAt(func.length() - 1) - '0';
    }

    /**
     * @return true if suspended
     */
    public boolean isSuspended() {
	return suspended;
    }

    public void resume() {
	for(int idx = 0; idx < children.size(); idx++) {
	    ((ScriptVm)children.get(idx)).resume();
	}
	suspended = false;
    }

    public void suspend() {
	for(int idx = 0; idx < children.size(); idx++) {
	    ((ScriptVm)children.get(idx)).suspend();
	}
	suspended = true;
	// Raising sleepTicks stops the execute loop at the next check.
	sleepTicks++;
    }

    /**
     * Terminate vm
     */
    public void terminate() {
	/* terminate children */
	while(children.size() > 0) {
	    ((ScriptVm)children.get(0)).terminate();
	}
	/* detach from parent */
	if (null != parent) {
	    parent.callers.remove(this);
	    parent.children.remove(this);
	}
	/* clean ownership */
	owners.remove(this);
	/* deactivate */
	alive = false;
	// A nonzero sleepTicks stops execute's loop, so a VM that terminates itself halts mid-run.
	sleepTicks++;
	MemoryManager.addUsage(memSize);
    }

    public static void insertByPriority(ScriptVm vm) {
	int idx;
	// running is kept in ascending priority. Equal priorities keep arrival order. For example, a
	// 50 inserted into [10,50,50,80] goes to index 3.
	for(idx = running.size(); 0 < idx; idx--) {
	    final ScriptVm cmp = (ScriptVm)running.get(idx-1);
	    if (vm.priority >= cmp.priority) {
		break;
	    }
	}
	running.insert(idx, vm);
    }

    public final void step(ScriptVm vm) {
	vm.execute();
	if (vm.sleepTicks > 0) {
	    vm.sleepTicks--;
        }
    }

    public final ScriptObj loadVar(int area) {
	// Stack layout, from the top down: the count, then count keys. For a negative area the first
	// key is the variable name. sp drops below all of them before the result is pushed.
	int argc = stack[sp-1].getNum();
	int keyIndex = sp - (argc + 1);
	ScriptObj obj;
	sp = keyIndex;
	if (area < 0) {
	    // An area of -1 selects this VM's scope, any other negative area selects the globals, and
	    // zero or above is a local offset. A missing named variable is created on access.
	    obj = getOrCreate((-1 == area) ? this.scope : this.globals, this.stack[keyIndex].getStr()).getRef();
	    if (argc == 1) { return obj; } keyIndex++; argc--;
	} else {
	    obj = this.vars[this.varBase + area].getRef();
	}
	return resolvePath(obj, keyIndex, argc);
    }

    public final void storeVar(int area) {
	final ScriptObj src = stack[sp-1];
	// Stack layout, from the top down: the value, the key count, then the keys.
	int argc = stack[sp-2].getNum();
	int keyIndex = sp - (argc + 2);
	ScriptObj obj;
	sp = keyIndex;
	if (area < 0) {
	    obj = getOrCreate((-1 == area) ? this.scope : this.globals, this.stack[keyIndex].getStr()).getRef();
	    if (argc == 1) { obj.set(src); return; } keyIndex++; argc--;
	} else {
	    obj = this.vars[this.varBase + area].getRef();
	}
        resolvePath(obj, keyIndex, argc).set(src);
    }

    public final ScriptObj resolvePath(ScriptObj obj, int idx, int size) {
	while(size-- > 0) {
	    final ScriptObj key = stack[idx++];
	    final ScriptObj nobj = obj.getAry(key, typeNames);
	    // A missing element is created and then read again. A string key (type 3) is first turned
	    // into a numeric index through the NameIndex that typeNames holds at obj.getNum().
	    if (null == nobj) {
		if (3 == key.type()) {
		    retVal.setNum(((NameIndex)typeNames.get(obj.getNum())).findIndex(key.getStr()));
		    obj.setAry(retVal, null);
		} else {
		    obj.setAry(key, null);
		}
		obj = obj.getAry(key, typeNames);
	    } else {
		obj = nobj;
	    }
	}
	return obj.getRef();
    }

    public final void operateVar(int area) {
	// Stack layout, from the top down: the operator, the operand, the key count, then the keys.
	final int oper = stack[sp-1].getNum();
	final ScriptObj src = stack[sp-2];
	int size = stack[sp-3].getNum();
	int keyIndex = sp - (size + 3);
	ScriptObj obj;
	sp = keyIndex;
	if (area < 0) {
	    obj = getOrCreate((-1 == area) ? this.scope : this.globals, this.stack[keyIndex].getStr()).getRef();
	    if (size == 1) { obj.oper_two(src, oper); return; } keyIndex++; size--;
	} else {
	    obj = this.vars[this.varBase + area].getRef();
	}
	resolvePath(obj, keyIndex, size).oper_two(src, oper);
    }

    public final String popFuncName(String callName, int argc) {
	final int hash = callName.hashCode();
	/* indirect call: the first argument names the function */
	if ((hash >= -1442983381) && (hash <= -1442983373)) {
	    final String func = stack[sp-argc].getStr();
	    if (argCount(func) != (argc - 1)) {
		throw new RuntimeException("Don't call function " + func);
	    }
	    // Shifts the real arguments down over the name slot and drops one slot. For example, with
	    // argc 3, [name, a, b] becomes [a, b].
	    for(; argc > 0; argc--) { stack[sp-argc].set(stack[sp-argc+1]); }
	    sp--;
	    return func;
	}
	return null;
    }

    public final boolean execute() {
	/* execute code */
	while((sleepTicks == 0) && (pc < code.length)) {
	    opCount++;
	    /* decode OP code */
	    final int inst = code[pc++];
	    final int  op = inst & 0x1F;
	    final int  args = (inst & 0xFFFF) >> 5;
	  // Bits 0-4 are the opcode and bits 5-15 an operand of 0 to 2047; arg is that operand minus
	  // 1024. For example, 0x8042 gives op 2, args 1026 and arg 2, so it pushes the number 2.
	  final int arg = args - 1024;
	  /* execute */
	  switch(op) {
            case 2: // push small integer
                stack[sp++].setNum(arg);
                continue;
            case 3: // push integer constant
                stack[sp++].setNum(nums[arg]);
                continue;
            case 4: // push string constant
                stack[sp++].setStr(strs[arg]);
                continue;
            case 5: // push variable
		    stack[sp++].set(vars[varBase + arg].getRef());
		continue;
	    case 6: { // push element
		final ScriptObj elem = loadVar(arg);
                stack[sp++].set(elem);
                continue;
	    }
	    case 9: // pop
                sp--;
		continue;
	    case 1: // push boolean
                stack[sp++].setBol(0 != arg);
                continue;
	    case 10: // push undefined
		stack[sp++].clear();
                continue;
	    case 7: // store local variable
		final ScriptObj obj = vars[this.varBase + arg];
		// reference
		sp--;
		// A local that holds a reference is written through, unless the new value is itself a
		// reference, which rebinds the local.
		if ((obj.type() == 6) && (stack[sp].type() != 6)) {
		    obj.getRef().set(stack[sp]);
		} else {
		    obj.set(stack[sp]);
		}
	        continue;    
	    case 8: // store element
                storeVar(arg);
                continue;
	    case 11: // operate on local variable
		final int oper = stack[sp-1].getNum();
		sp -= 2;
		vars[varBase + arg].getRef().oper_two(stack[sp], oper);
                continue;
	    case 12: // operate on element
                operateVar(arg);
                continue;
	    default:
		/* other instructions */
		switch(op) {
		case 13: // call
		    sp--;
		    // The variable offset is pushed above the arguments, so it is popped first.
		    int vofs = stack[sp].getNum(); // var offset		    
		    String func = strs[arg];
		    int  argc = argCount(func);
		    String name = popFuncName(func, argc);
		    if (null != name) {
			func = name;
			argc--;
		    }
		    nameStack.appendLast(func);
		    Func  sub = findOrDispatch(func, argc);
		    // A null result means the name was handled by dispatch, which already pushed the
		    // result. There is then no frame to enter.
		    if (null != sub) {
			call(vofs, sub, argc);
			callers.appendLast(marker);
		    } else {
			nameStack.removeLast();
		    }
		    break;
		case 14: // return
		  // A return from the outermost function ends the task.
		  if (frameTop < 1) {
		    pc = code.length;
		    return true;
		  }
		  nameStack.removeLast();
		  popFrame();
		  while(true) {
		    // Children forked into callers by this call are terminated on return. The marker
		    // pushed at call time bounds the unwinding.
		    final ScriptVm vm = (ScriptVm)callers.removeLast();
		    if (vm == marker) { break; }
		    vm.terminate();
		  }
		  continue;
		/* control flow */
		case 15: // pop and jump if false
		    sp--;
		    if (!stack[sp].checkBol())    { pc = args; }
		    continue;
		case 16: // jump
		  // Jumps use the unbiased operand as an absolute pc, so a jump target can be 0 to 2047.
		  pc = args;
		  continue;
		case 17: // jump and pop both if equal, else pop one
		    // On a match both values are popped. Otherwise only the top one is popped, so the
		    // subject stays for the next comparison.
		    if (stack[sp-1].equals(stack[sp-2])) {
			sp -= 2;
			pc = args;
		    } else {
			sp--;
		    }
		    continue;
		case 18: // unary operation
		    stack[sp-1].oper_one(arg);
		    /* stack operation */
		    continue;
		case 19: // binary operation
		    sp--;
                    stack[sp-1].oper_two(stack[sp], arg);
		    continue;
		case 20:
		    stack[sp++].setRef(vars[varBase + arg]); // reference
                    continue;
		case 21: {
		    final ScriptObj elem = loadVar(arg);
		    stack[sp++].setRef(elem); // reference
                    continue;
		}
		case 22:
		    sp--; // local variable
		    vars[this.varBase + arg].set(stack[sp]);
		    continue;
		case 23: // append to local array
		    final ScriptObj aobj = vars[this.varBase + arg];
		    // local variable
		    ObjVector ary = aobj.getAry();
		    if (null == ary) {
			ary = new ObjVector();
			aobj.setAry(ary);
		    }
		    // The value is copied into a new object, so later reuse of the stack slot cannot
		    // change the array element.
		    ary.append(new ScriptObj(stack[--sp]));
		    continue;
		case 24: // jump if true
		  // Unlike case 15, the condition stays on the stack, so the jump target can still use it.
		  if (stack[sp-1].checkBol()) { pc = args; }
		  continue;
		case 25: // jump if false
		  if (!stack[sp-1].checkBol()) { pc = args; }
		  continue;
                case 26: { // skip unless debugging
		  final ScriptObj debug = getGlobal("Debug");
		  // Skips arg instructions only when Debug exists and is false. With no Debug global the
		  // guarded code runs.
		  if ((null != debug) && (debug.getBol() == false)) { pc += arg; }
		  continue;
		}
                default:
		  throw new ErrorCodeException(2, "Invalid command " + op);
		}
	    }
	}
	return (pc >= code.length);
    }

    public final void call(int vofs, Func func, int argc) {
	try {
            // The saved pc already points past the call. stackBase is the slot of the first
            // argument, which popFrame later overwrites with the result.
            frames[frameTop].setFrame(this.func, pc, varBase, sp - argc);
	    frameTop++;
	} catch(IndexOutOfBoundsException ex) {
	    throw new ErrorCodeException(3, "Function stack overflow");
	}
	this.func = func;
	// The callee's locals start vofs slots past the caller's, inside the same vars array.
	varBase += vofs;
	strs = func.strs;
	nums = func.nums;
	code = func.code;
	pc = 0;
    }

    public final void popFrame() {
	final CallFrame frame = frames[--frameTop];
	this.func = frame.func;
        this.varBase = frame.varBase;
        this.pc = frame.pc;
	// The callee's top value becomes the single result at the caller's first argument slot. For
	// example, with stackBase 4 and sp 7, stack[4] gets stack[6] and sp becomes 5.
	if (frame.stackBase + 1 != sp) {
	    stack[frame.stackBase].set(stack[sp-1]);
	}
	/* update scope */
	sp = frame.stackBase + 1;
	strs = this.func.strs;
	nums = this.func.nums;
	code = this.func.code;
    }

    /**
     * Run a function to the end on a pooled background VM
     * @param func function name
     * @param param parameters
     * @return result value
     */
    public ScriptObj invoke(String func, ScriptObj param[]) {
	// Slot 0 is never used, so at most six invocations can nest. The returned object is retPool's
	// slot for this depth and is overwritten by the next invoke at the same depth, so callers must
	// copy it. A call that throws still gives its depth and borrowed tables back.
	final ScriptVm vm = pool[++depth];
	try {
	    vm.host = host;
	    vm.funcs = funcs;
	    vm.scope = scope;
	    vm.enter(func);
	    vm.pushArgs(argCount(func), param);
	    // Runs until execute reports that the code has ended; a sleep or suspend inside is spent a
	    // tick per pass, as tickAll spends it, so the call still runs to its end.
	    while(!vm.execute()) { if (vm.sleepTicks > 0) { vm.sleepTicks--; } }
	    if (vm.sp > 0) {
		retPool[depth].set(vm.stack[vm.sp - 1]);
	    } else {
		retPool[depth].clear();
	    }
	    return retPool[depth];
	} finally {
	    vm.host = null;
	    vm.funcs = null;
	    vm.scope = null;
	    depth--;
	}
    }

    public static ScriptObj getVar(HashMap map, String name) {
	return ((ScriptObj)map.get(name));
    }

    public static void removeVar(HashMap map, String name) {
	map.remove(name);
    }

    public static void setVar(HashMap map, String name, ScriptObj var) {
	final ScriptObj item = ((ScriptObj)map.get(name));
	if (null == item) {
	    map.put(name, new ScriptObj(var));
	} else {
	    item.set(var);
	}
    }

    public static ScriptObj getOrCreate(HashMap map, String name) {
	ScriptObj item = ((ScriptObj)map.get(name));
	if (null == item) {
	    item = new ScriptObj();
	    map.put(name, item);
	}
	return item;
    }

    /**
     * @param name function name
     * @param argc number of arguments
     */
    public final Func findOrDispatch(String name, int argc) {
	final Func  sub = (Func) funcs.get(name);
	if (null != sub) { return sub; }
	final ScriptObj[] param = (background) ? argPools[depth] : argBuf;
	// Arguments are popped into a shared buffer: the pool slot for the current depth on background
	// VMs, argBuf otherwise. The result replaces them on the stack.
	sp -= argc;
	for(int idx = 0; idx < argc; idx++) { param[idx].set(stack[sp + idx]); }
	final ScriptObj obj = dispatch(name, param);
	stack[sp].set(obj);
	sp++;
	return null;
    }

    /**
     * Run a built-in function, or hand it to the dispatcher
     * @param name function name
     * @param param parameter
     */
    public final ScriptObj dispatch(String name, ScriptObj param[]) {
	/* built-in functions are selected by the hash code of their name */
	switch(name.hashCode()) {
	    case 168237322: // sizes of the next child VM
		initFrames = Math.max(param[0].getNum(), 16);
		initStack = Math.max(param[1].getNum(), 32);
		initVars = Math.max(param[2].getNum(), 64);
		return null;
	    case 168237323: // sizes and priority of the next child VM
		initFrames = Math.max(param[0].getNum(), 16);
		initStack = Math.max(param[1].getNum(), 32);
		initVars = Math.max(param[2].getNum(), 64);
		nextPriority = param[3].getNum();
		return null;
	    case 1252859529:
		sleepTicks = 1;
		return null;
        case -232486942:
                retVal.setStr(describeState());
                return retVal;
            case 1264181185:
                retVal.setBol(funcs.get(param[0].getStr()) != null);
		return retVal;
            case -1323136907:
		retVal.setNum(priority);
		return retVal;
            case -342935076:
		retVal.setStr(this.name);		
		return retVal;	    
	    case 1600144837:
		bindName(param[0].getRef(), param[1].getStr());
		return null;	    
            case 1252859530:
		sleepTicks = param[0].getNum();
		return null;
            case 205528677:
                loadFunctions(param[0].getStr(), false);
		/* load the functions named by the global of the same name */
		final ScriptObj init = getGlobal(param[0].getStr());
		// Same overlay rule as loadScript: a global with the script's name names functions to load
		// with replace.
		if ((null != init) && (null != init.getStr())) {
		    loadFunctions(init.getStr(), true);
		}
		return null;
            case 464674174:
                if (param[0].getObj() instanceof ScriptVm) {
		    ((ScriptVm) param[0].getObj()).terminate();
                }
		return null;
            case -240364744:
		if (owners.indexOf(this) < 0) { owners.appendLast(this); }
                return null;
	    case -2060038241:
		owners.remove(this);
		return null;
            case -611829181:
		retVal.setStr(param[0].typeOf());
		return retVal;
	    case -979743746:
		retVal.setBol(canRun());
                return retVal;
	    case -448178345:
                retVal.set(param[0].getRef().remove(param[1]));
                return retVal;
        case 606431309:
                retVal.set(param[0].getRef().insert(param[1], param[2]));
                return retVal;
	    case 2004637079:
                removeFunctions(param[0].getStr());
		return null;
	    case -526561474:
		if (3 != param[0].type()) {
		    retVal.setStr(String.valueOf(param[0].getNum()));
		} else {
		    retVal.setStr(param[0].getStr());
		}
		return retVal;
	    case 86957174:
		if (2 != param[0].type()) {
		    try {
			retVal.setNum(Integer.parseInt(param[0].getStr()));
		    } catch(Exception ex) {
			retVal.setNum(0);
		    }
		} else {
		    retVal.setNum(param[0].getNum());
		}
		return retVal;
	    case 557520195:
		final int idx = typeNames.indexOf(param[0].getStr());
		if (idx >= 0) {
		    typeNames.set(idx, new NameIndex(param[0].getStr(), param[1].getStr()));
		} else {
		    typeNames.append(new NameIndex(param[0].getStr(), param[1].getStr()));
		}
                return null;
	    case 930210730:
                retVal.setAry(new ObjVector());
                return retVal;
	    case 1237835885:
                retVal.set(param[0].getRef().append(param[1]));
                return retVal;
	    case 1538270043:
		retVal.setObj(this);
		return retVal;
	    case 2001045816:
		retVal.setNum(param[0].length());
		return retVal;
            case 73596374:
		Log.log(param[0].toString());
                return null;
            /* special attention for parallel processing */
            case -1161610552:
	    case -1161610551:
	    case -1161610550:
	    case -1161610549:
	    case -1161610548:
	    case -1161610547:
	    case -1161610546:
	    case -1161610545:
            case -1161610544:
		retVal.setObj(fork(this, name, param, false));
                return retVal;
            case -791767488:
	    case -791767487:
	    case -791767486:
	    case -791767485:
	    case -791767484:
	    case -791767483:
	    case -791767482:
	    case -791767481:
            case -791767480: {
		/* child is terminated when the calling function returns */
		final ScriptVm vm = fork(this, name, param, false);
		// Recorded in callers so the child is terminated when the calling function returns.
		callers.appendLast(vm);
		retVal.setObj(vm);
		return retVal;
	    }
            case -28462027:
	    case -28462026:
	    case -28462025:
	    case -28462024:
	    case -28462023:
	    case -28462022:
	    case -28462021:
	    case -28462020:
	    case -28462019:
		retVal.setObj(fork(this, name, param, true));
                return retVal;
            default:
                return host.dispatchFunction(this, name, param);
	}
    }

    public final ScriptVm fork(ScriptVm caller, String callName, ScriptObj param[], boolean fromRoot) {
	if (background) {
	    throw new RuntimeException("Don't start thread");
	}
	/* clone */
	final ScriptVm owner = (fromRoot) ? root() : caller;
	final ScriptVm vm = new ScriptVm(owner);
	/* the first parameter names the function, the rest are its arguments */
	int argc = argCount(callName) - 1;
	buf.setLength(0);
	buf.append(param[0].getStr()).append('_').append(argc);
	final String name = buf.toString();
	buf.setLength(0);
	for(int idx = 0; idx < argc; idx++) { param[idx].set(param[idx + 1]); }
	owner.children.append(vm);
	vm.callFunction(name, param);
	/* setup priority */
	if (nextPriority  > 0) {
	    vm.priority = nextPriority;
	    nextPriority = 0;
	} else {
	    vm.priority = this.priority;
	}
	/* if priority is lower than current priority level, */
	/* then execute directly without forming queue structure */
	if (vm.priority < priorityLimit) {
	    if (pending.indexOf(caller) < 0) {
		/* spawn new thread directly */
		pending.append(vm);
		int cnt = deferred.size();
		step(vm);
		while(deferred.size() > cnt) {
		    final ScriptVm v = (ScriptVm)deferred.remove(cnt);
		    pending.append(v);
		    step(v);
		}
	    } else {
		// When the caller is itself running synchronously from pending, only a child of lower
		// priority runs now. Others wait in deferred for the outer drain loop.
		if (vm.priority < caller.priority) {
		    /* spawn new directly */
		    pending.append(vm);
		    step(vm);
		} else {
		    /* spawn new thread */
		    deferred.appendLast(vm);
		}
	    }
	} else {
	    insertByPriority(vm);
	}
	return vm;
    }

    public static void bindName(ScriptObj ref, String name) {
	final int idx = typeNames.indexOf(name);
	ref.bindMap(idx);
    }

    /**
     * Create a child VM that shares the parent's tables
     * @param parent parent VM
     */
    public ScriptVm(ScriptVm parent) {
	this.retVal = new ScriptObj();
	this.nameStack = new ObjVector();
	this.callers = new ObjVector();
	/* share tables */
	this.funcs = parent.funcs;
	this.scope = parent.scope;
	this.children = new ObjVector();
	// The owners list is shared with the parent, so an owner claim is seen by the whole family.
	this.owners = parent.owners;
	/* setup frame */
	if (initFrames >= 1 && initStack >= 1 && initVars >= 1) {
	    setup(parent.host, initFrames, initStack, initVars);
	    initFrames = 0;
	    initStack = 0;
	    initVars = 0;	    
	} else {
	    setup(parent.host, 16, 32, 64);
	}
	this.parent = parent;
	this.name = parent.name;
    }

    /**
     * Load functions
     * @param name script name
     * @param replace true if replace
     */
    public void loadFunctions(String name, boolean replace) {
      /* find resource */
      DataTable table = (DataTable)resCache.get(name);
      if (null == table) {
      	table = DataTable.load(name);
        resCache.put(table);
      }
      /* store all section */
      String func;
      for(int idx = 0; idx < table.strings.length; idx++) {
	final Func orig = (Func)funcs.get(table.strings[idx]);
        /* library functions are kept unless replacing */
        if (null == orig || !orig.library || replace) {
	    final String script = (null == orig) ? name : orig.script;
	    final boolean lib = (null == orig) ? false : orig.library;
            funcs.put((func = table.strings[idx]), new Func(script, func, table.stringGroups[idx], table.intGroups[idx], table.shortGroups[idx], lib));
        }
      }
    }

    /**
     * Remove all functions for the script
     * @param name script name
     */
    public void removeFunctions(final String name) {
	// Only scripts still present in the cache are removed.
	if (null == resCache.get(name)) {
	    return;
	}
	/* collect functions loaded from the script */
	final HashMap.HashIterator it = funcs.values();
	// Labels are collected first so that funcs is not changed while it is being iterated.
	ObjVector names = new ObjVector();
	while(it.hasNext()) {
	    final Func sub = (Func)it.next();
	    if (sub.script != null && sub.script.equals(name)) {
		names.append(sub.label);
	    }
	}
	for(int idx = 0; idx < names.size(); idx++) {
	    funcs.remove(names.get(idx));
	}
    }

    /**
     * Describe the number of running tasks, globals and scope variables.
     * @return execution state
     */
    public final String describeState() {
	buf.setLength(0);
	// Format: "running,globals,scope", for example "3,12,5".
	buf.append(running.size()).append(',');
	buf.append(globals.size()).append(',');
	buf.append(scope.size());
	return buf.toString();
    }

    /**
     * Load a script
     * @param origin script name
     */
    public void loadScript(String origin) {
	/* remove old functions */
        funcs.clear();
        scope.clear();
	/* cache resource */
	DataTable table = (DataTable)resCache.get(origin);
	if (null == table) {
	  table = DataTable.load(origin);
	  resCache.put(table);
	}
	/* store script */
        for(int idx = 0; idx < table.strings.length; idx++) {
            final String func = table.strings[idx];
	    // Every function of the main script is marked as library, so later non-replacing loads
	    // keep it.
	    final Func sub = new Func(origin, func, table.stringGroups[idx], table.intGroups[idx], table.shortGroups[idx], true);
            funcs.put(func, sub);
        }
	/* reset ownership */
        owners.clear();
	/* load dynamic script */
	final ScriptObj solvedName = getGlobal(origin);
	if ((null != solvedName) && (null != solvedName.getStr())) {
	    loadFunctions(solvedName.getStr(), true);
        }
	this.name = origin;
	// Main_0 starts only when this VM is already queued or running.
	if ((pending.indexOf(this) >= 0) || (running.indexOf(this) >= 0)) {
	    callFunction("Main_0", null); 
	}
    }

    public ScriptVm root() {
      ScriptVm obj = this; 
      while(obj.parent != null) { obj = obj.parent; }
      return obj;
    }

    public int[] getSizes() {
      final int[] param = new int[3];
      ScriptVm obj = root();
      param[0] = obj.frames.length;
      param[1] = obj.stack.length;
      param[2] = obj.vars.length;
      return param;
    }

    @Override
    public boolean equals(Object other) {
	return this == other;
    }
}
